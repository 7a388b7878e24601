/*
 * The stay safe tab: the page StaySafeActivity shows, under MainActivity's toolbar.
 */
package se.bratato.activity.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.fragment.base.BaseFragment;

public class StaySafeFragment extends BaseFragment {
    public static StaySafeFragment newInstance() {
        return new StaySafeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted once per creation, while the two trackers in onResume count each return to the
        // tab.
        ScreenTracker.trackScreen("StaySafe");
    }

    @Override
    public void onResume() {
        super.onResume();

        GoogleAnalyticsTracker.sendScreenView("StaySafe");
        SnowplowTracker.trackPageView("StaySafe");
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title goes on MainActivity's toolbar, which stays visible above this page.
        getActivity().setTitle(getString(R.string.stay_safe_actionbar_title));

        // Cast to ViewGroup so a child can be removed, which requires the layout's root to be a
        // ViewGroup.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.activity_stay_safe, container, false);
        // The page brings the activity's own toolbar; here MainActivity's is shown instead.
        view.removeView(view.findViewById(R.id.toolbar));
        return view;
    }
}
