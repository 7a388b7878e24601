/*
 * The sell fast tab: tips for selling, and the way to post an ad (signing in first if needed).
 */
package se.bratato.activity.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.account.AccountManager;
import se.bratato.activity.postedit.PostEditAdActivity;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.fragment.base.BaseFragment;

/**
 * Holds no state; everything it shows comes from its layout, and only the post button has
 * behaviour.
 */
public class SellFastFragment extends BaseFragment {
    public static SellFastFragment newInstance() {
        return new SellFastFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted once for each creation of the fragment, while onResume reports on every return
        // to the tab.
        ScreenTracker.trackScreen("SellFast");
    }

    @Override
    public void onResume() {
        super.onResume();

        GoogleAnalyticsTracker.sendScreenView("SellFast");
        SnowplowTracker.trackPageView("SellFast");
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host's title changes each time the view is created, since tabs share MainActivity's
        // toolbar.
        getActivity().setTitle(getString(R.string.label_main_drawer_sell_fast));

        View view = inflater.inflate(R.layout.fragment_sell_fast, container, false);
        view.findViewById(R.id.sell_fast_post_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same rule as the results tab: signed-in users go straight to posting, and
                // others get the host's sign-in prompt.
                if (AccountManager.INSTANCE.isLoggedIn()) {
                    startActivity(PostEditAdActivity.createIntent(getContext()));
                } else {
                    ((MainActivity) getActivity()).showSignInToPostAd();
                }
            }
        });
        return view;
    }
}
