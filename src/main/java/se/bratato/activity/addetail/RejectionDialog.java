/*
 * Dialog explaining why an ad was rejected. The rejection travels through the arguments as JSON
 * and is rendered into a panel by RejectionViews, and the single button closes the dialog.
 */
package se.bratato.activity.addetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.api.models.response.SimpleAd;
import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.json.Json;
import se.bratato.ui.RejectionViews;

public class RejectionDialog extends BaseDialogFragment {

    private static final String ARGUMENT_REJECTION= "ARGUMENT_REJECTION";

    public static RejectionDialog newInstance(SimpleAd.Rejection rejection) {
        Bundle arguments = new Bundle();
        // Serialized to a JSON string for the Bundle; createView parses it back into
        // SimpleAd.Rejection.
        arguments.putString(ARGUMENT_REJECTION, Json.toJson(rejection));
        RejectionDialog dialog = new RejectionDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true the returned view is the container itself, so the lookups search
        // the whole container.
        View root = inflater.inflate(R.layout.dialog_rejection, container, true);

        // Use the edit button as an "Ok" button that closes the dialog.
        TextView okButton = (TextView) root.findViewById(R.id.dialog_rejection_edit);
        okButton.setText(R.string.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Load data.
        SimpleAd.Rejection rejection = Json.fromJson(getArguments().getString(ARGUMENT_REJECTION), SimpleAd.Rejection.class);
        LinearLayout panel = (LinearLayout) root.findViewById(R.id.dialog_rejection_panel);
        // Fills the panel from the parsed rejection, using the host activity as context.
        RejectionViews.showRejections(getActivity(), panel, rejection);

        return root;
    }

}
