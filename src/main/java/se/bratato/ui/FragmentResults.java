/*
 * Passes a start-for-result request from a nested fragment up through its parents, recording at
 * each level the fragment's index among its siblings. If the activity implements
 * NestedResultListener, it receives the index path, innermost first. Otherwise the topmost
 * fragment starts the activity itself.
 */
package se.bratato.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.List;

public class FragmentResults {

    public interface NestedResultListener {
        void onNestedResult(int requestCode, Intent data, int[] path);
    }

    public static final void startActivityForResultNested(Fragment fragment, int requestCode, Intent data, int[] path) {

        List<Fragment> siblings = fragment.getFragmentManager().getFragments();
        int[] nextPath;

        if (siblings != null) {
            int index = siblings.indexOf(fragment);
            if (path == null) {
                nextPath = new int[1];
            } else {
                nextPath = new int[path.length + 1];
                System.arraycopy(path, 0, nextPath, 0, path.length);
            }
            // The fragment's index in its manager's list goes last, so a child at index 2 under a
            // parent at index 0 yields [2, 0].
            nextPath[nextPath.length - 1] = index;

            if (fragment.getParentFragment() != null) {
                startActivityForResultNested(fragment.getParentFragment(), requestCode, data, nextPath);
            } else if (fragment.getActivity() != null && fragment.getActivity() instanceof NestedResultListener) {
                ((NestedResultListener) fragment.getActivity()).onNestedResult(requestCode, data, nextPath);
            } else {
                // A top-level fragment whose activity is not a listener starts the activity
                // itself, and the path is dropped.
                fragment.startActivityForResult(data, requestCode);
            }
        } else {
            // Without a fragment list the activity is started directly from this fragment
            fragment.startActivityForResult(data, requestCode);
        }
    }
}
