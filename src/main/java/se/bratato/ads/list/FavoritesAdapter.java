/*
 * Shows favorite ads on the base adapter's paging and row layout, with a title header and no
 * trailing spacer. The first page comes from the favorites endpoint and later pages from the
 * pagination URL, and each result's ads are appended in parsePagination before the base adapter
 * chooses between the list and the empty row. initView wires the buttons of the load-more, error,
 * empty and no-connection rows once per inflated view, while bindView fills ad rows and toggles
 * the retry button.
 */
package se.bratato.ads.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.activity.main.MainActivity;
import se.bratato.activity.main.MainTab;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.models.response.GetAds;
import se.bratato.api.models.response.Pagination;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.widget.AdItemView;

/**
 * Adapter for displaying favorites in a list.
 */
public class FavoritesAdapter extends AdListAdapter<GetAds> {

    public FavoritesAdapter(final Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId(final ItemType type) {

        final int resId;
        switch (type) {
            case EMPTY_LOADING: resId = R.layout.ad_list_item_empty_loading; break;
            case HEADER: resId = R.layout.list_section_header; break;
            case ITEM: resId = R.layout.ad_list_item; break;
            case FOOTER_PANEL: resId = R.layout.fragment_user_ads_footer; break;
            case FOOTER_MORE: resId = R.layout.ad_list_item_load_more; break;
            case FOOTER_LOADING: resId = R.layout.ad_list_item_loading; break;
            case FOOTER_ERROR: resId = R.layout.ad_list_item_error; break;
            case SPACER: resId = R.layout.ad_list_item_spacer; break;
            case NO_MATCH: resId = R.layout.fragment_favorites_empty; break;
            case NO_INTERNET_CONNECTION: resId = R.layout.search_results_no_internet; break;
            // Unlisted types such as FOOTER_DONE get -1; the done footer count stays 0 in this
            // adapter.
            default: resId = -1; break;
        }
        return resId;
    }

    @Override
    protected void initView(final View v, final ItemType type) {

        switch (type) {
            // The header text is fixed, so setting it once at inflation is enough.
            case HEADER:
                ((TextView) v).setText(R.string.favorites_title);
                break;
            case FOOTER_MORE:
                v.findViewById(R.id.serp_load_more).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        // Taps made while a request is running are ignored by load.
                        load(LoadAction.PAGE);
                    }
                });
                break;
            case FOOTER_ERROR:
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // Subscribes again to the failed request; the ads already shown stay.
                        load(LoadAction.RETRY);
                    }
                });
                break;
            case NO_MATCH:
                v.findViewById(R.id.favorites_empty_explore_ads).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        // Logs the tap to both trackers, then opens the main activity on the
                        // search tab.
                        GoogleAnalyticsTracker.sendTap("AccountFavorites", "Search");
                        SnowplowTracker.trackTap("AccountFavorites", "Search");
                        context.startActivity(MainActivity.createIntentForItem(context, MainTab.SERP));
                    }
                });
                break;
            case NO_INTERNET_CONNECTION:
                v.findViewById(R.id.no_internet_button_retry).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // Uses NEW, which clears the list and starts again from the first page.
                        load(LoadAction.NEW);
                    }
                });
                break;
        }
    }

    @Override
    protected void bindView(final View v, final ItemType type, final int position) {

        switch (type) {
            case ITEM:
                // The position comes straight from getView, so getAd yields this row's ad.
                final SimpleAd ad = getAd(position);
                ((AdItemView) v).bindAd(ad, false, false, false, false);
                break;
            case NO_INTERNET_CONNECTION:
                // The retry button stays disabled while a refresh is in progress.
                v.findViewById(R.id.no_internet_button_retry).setEnabled(!isRefreshing());
                break;
        }
    }

    @Override
    protected Pagination parsePagination(final GetAds response) {

        // Appending here is what puts the new page into the list; the base adapter checks for
        // emptiness right after this call.
        addAds(response.getSimpleAds());
        return response.getPagination();
    }

    @Override
    protected rx.Observable<GetAds> fetch(final String nextPageUrl) {

        // A null URL means the first page.
        return nextPageUrl == null
            ? ApiWrapper.getFavoriteAds()
            : ApiWrapper.getAds(nextPageUrl);
    }

    @Override
    protected int getSpacerCount() {

        // No spacer, so the list ends after the last footer.
        return 0;
    }
}
