/*
 * Shows a centered, transparent-backed notice that the backend is not responding, at most once at
 * a time across the app. A static flag, set by showOnce, blocks further dialogs and keeps app
 * notifications disabled while one is up. onDestroyView clears the flag and re-enables
 * notifications, except during a configuration change, when the fragment is recreated and stays on
 * screen.
 */
package se.bratato.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.efritin.R;

import se.bratato.fragment.base.BaseDialogWindowFragment;
import se.bratato.notify.Notification;

/**
 * This class displays that the backend is not responding.
 */
public class Error503Dialog extends BaseDialogWindowFragment {

    /**
     * This flag is static, so it is shared by every instance and survives the fragment being
     * recreated.
     */
    private static boolean shown;

    public static void showOnce(final FragmentManager fragmentManager) {
        if (!shown) {
            // The flag is set and notifications disabled right after show is called, so a second
            // call made before the view exists still does nothing.
            new Error503Dialog().show(fragmentManager, "error_503_dialog");
            shown = true;
            Notification.disable();
        }
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.error_503_popup, container, false);

        view.findViewById(R.id.error_503_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        // Transparent, centered, wrap-content window without a title.
        final Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A missing activity counts as a real teardown, so the flag is cleared and notifications
        // come back.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            shown = false;
            Notification.enable();
        }
    }
}
