package se.bratato.activity.myresume;

import android.content.DialogInterface;

import se.bratato.activity.myresume.MyResumeActivity.MenuMode;
import se.bratato.fragment.base.BaseFragment;

public abstract class MyResumeFragment extends BaseFragment {

    public abstract void onMenuAction(MenuMode mode);

    public void onDialogButton(final DialogInterface dialog, final int which) {
        // To be overridden
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // To be overridden
    }

    /**
     * @return true if the fragment handled the back press itself, so the activity leaves its
     * back stack as it is.
     */
    public boolean onBackPressed() {
        return false;
    }

}
