package se.bratato.activity.main;

import com.efritin.R;

/**
 * The entries of the main screen's drawer. Each tab is known by the id of its drawer view, which
 * is also what travels in the intent extra that selects a tab.
 */
public enum MainTab {
    SERP(R.id.main_drawer_serp),
    MY_ACCOUNT(R.id.main_drawer_my_account),
    SETTINGS(R.id.main_drawer_settings),
    POST_AD(R.id.main_drawer_post_ad),
    STAY_SAFE(R.id.main_drawer_stay_safe),
    SUPPORT(R.id.main_drawer_support),
    SELL_FAST(R.id.main_drawer_sell_fast),
    MORE(R.id.main_drawer_more),
    DEALS(R.id.main_drawer_shop_deals);

    private final int viewId;

    MainTab(int viewId) {
        this.viewId = viewId;
    }

    public int getViewId() {
        return viewId;
    }

    /**
     * @return the tab whose drawer view has the given id, or null if no tab has it.
     */
    public static MainTab fromViewId(int viewId) {
        for (MainTab tab : values()) {
            if (tab.viewId == viewId) {
                return tab;
            }
        }
        return null;
    }
}
