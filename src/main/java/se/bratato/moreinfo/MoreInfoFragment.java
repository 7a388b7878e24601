/*
 * The more tab: the way to the information pages about the market, its terms and its services.
 * The membership and Buy Now pages show only where the market offers them.
 */
package se.bratato.moreinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.Feature;
import se.bratato.activity.BannerActivity;
import se.bratato.activity.BuyNowActivity;
import se.bratato.activity.DebugInfoActivity;
import se.bratato.activity.LicensesActivity;
import se.bratato.activity.MarketActivity;
import se.bratato.activity.MembershipActivity;
import se.bratato.activity.PrivacyPolicyActivity;
import se.bratato.activity.TermsConditionsActivity;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.fragment.base.BaseFragment;
import se.bratato.resources.StringResources;
import se.bratato.ui.ViewUtils;

/**
 * The fragment is the one click listener for every entry, and it picks the page to open from the
 * clicked view's id.
 */
public class MoreInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Every entry that opens a page. An id added here needs a matching case in onClick. It must
     * also exist in fragment_more_info, because the result of findViewById is used without a null
     * check.
     */
    private static final int[] ENTRY_IDS = {R.id.more_info_market, R.id.more_info_terms, R.id.more_info_privacy,
            R.id.more_info_licenses, R.id.more_info_advertising, R.id.more_info_membership, R.id.more_info_buy_now,
            R.id.more_info_debug_info};

    public static MoreInfoFragment newInstance() {
        return new MoreInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is tracked once for each fragment creation, while the two trackers in onResume fire
        // again each time the tab returns to the front.
        ScreenTracker.trackScreen("MoreInfo");
    }

    @Override
    public void onResume() {
        super.onResume();

        GoogleAnalyticsTracker.sendScreenView("MoreInfo");
        SnowplowTracker.trackPageView("MoreInfo");
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set each time the view is built, so it is restored after returning from
        // another tab.
        getActivity().setTitle(getString(R.string.label_main_drawer_more));

        View view = inflater.inflate(R.layout.fragment_more_info, container, false);
        // The market's name fills the "market" placeholder in both the market entry's title and
        // the membership entry's title.
        String market = getString(R.string.market);
        ((TextView) view.findViewById(R.id.more_info_market)).setText(
                StringResources.formatPhrase(R.string.market_title, "market", market));
        ((TextView) view.findViewById(R.id.more_info_membership)).setText(
                StringResources.formatPhrase(R.string.membership_actionbar_title, "market", market));
        // Visibility follows the feature flags only at view creation, so a flag that changes later
        // takes effect when the view is built again. Hidden entries still get the listener below.
        ViewUtils.setVisible(view.findViewById(R.id.more_info_membership), Feature.MEMBERSHIP.isEnabled());
        ViewUtils.setVisible(view.findViewById(R.id.more_info_buy_now), Feature.BUY_NOW.isEnabled());

        for (int id : ENTRY_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only views listed in ENTRY_IDS get this listener. An id without a case does nothing.
        switch (v.getId()) {
            case R.id.more_info_market:
                startActivity(MarketActivity.createIntent(getContext()));
                break;
            case R.id.more_info_terms:
                startActivity(TermsConditionsActivity.createIntent(getContext()));
                break;
            case R.id.more_info_privacy:
                startActivity(PrivacyPolicyActivity.createIntent(getContext()));
                break;
            case R.id.more_info_licenses:
                startActivity(LicensesActivity.createIntent(getContext()));
                break;
            case R.id.more_info_advertising:
                startActivity(BannerActivity.createIntent(getContext()));
                break;
            case R.id.more_info_membership:
                startActivity(MembershipActivity.createIntent(getContext()));
                break;
            case R.id.more_info_buy_now:
                startActivity(BuyNowActivity.createIntent(getContext()));
                break;
            case R.id.more_info_debug_info:
                startActivity(DebugInfoActivity.createIntent(getContext()));
                break;
        }
    }
}
