package se.bratato.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.efritin.R;

import se.bratato.fragment.base.BaseDialogWindowFragment;

public class ApplyViaSuccessDialog extends BaseDialogWindowFragment {

    private final f.i.b_2<String> events = f.i.b_2.l();

    public static ApplyViaSuccessDialog newInstance() {
        return new ApplyViaSuccessDialog();
    }

    @Override
    public View onCreateDialogView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.dialog_apply_via_dashboard_success, container, false);

        view.findViewById(R.id.apply_via_success_browse_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                events.onNext("BrowseMore");
            }
        });

        view.findViewById(R.id.apply_via_success_update_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                events.onNext("UpdateResume");
            }
        });

        return view;
    }

    public f.c_2<String> getEvents() {
        return events;
    }
}
