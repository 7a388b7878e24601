/*
 * Dialog fragment offering to take a photo or choose one from the gallery; createView records the
 * screen view, drops the title bar and routes both buttons to one listener from
 * createClickListener.
 */
package se.bratato.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.fragment.base.BaseDialogWindowFragment;

public class AddPhotoDialog extends BaseDialogWindowFragment {

    public static AddPhotoDialog newInstance() {
        return new AddPhotoDialog();
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        ScreenTracker.trackScreen("AddPhoto");
        View view = inflater.inflate(R.layout.dialog_add_photo, container, false);

        // Uses getDialog(), so this view must be built while the fragment is shown as a dialog.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);

        View.OnClickListener listener = createClickListener();

        view.findViewById(R.id.btn_take_photo).setOnClickListener(listener);
        view.findViewById(R.id.btn_choose_from_gallery).setOnClickListener(listener);

        return view;
    }
}
