/*
 * Lists published ads page by page. It maps each row type to a layout, wires the load-more, error
 * and no-connection rows to further loads, and binds ad rows to AdItemView. For each fetched page
 * it may report per-status totals to an optional CountsListener and set whether an empty list is
 * allowed, then appends the page's ads and returns its pagination.
 */
package se.bratato.ads.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.api.ApiWrapper;
import se.bratato.api.models.response.GetAds;
import se.bratato.api.models.response.Pagination;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.widget.AdItemView;

public class MyAdsAdapter extends AdListAdapter<GetAds> {
    /**
     * Optional; when null, parsePagination skips both the count callback and the setEmptyAllowed
     * update.
     */
    private CountsListener countsListener;

    public MyAdsAdapter(Context context) {
        super(context);
    }

    /**
     * Row types without a case here get -1, so only the listed types have a layout.
     */
    @Override
    protected int getLayoutResId(ItemType type) {
        switch (type) {
            case EMPTY_LOADING: return R.layout.ad_list_item_empty_loading;
            case HEADER: return R.layout.list_section_header;
            case ITEM: return R.layout.ad_list_item;
            case FOOTER_PANEL: return R.layout.fragment_user_ads_footer;
            case FOOTER_MORE: return R.layout.ad_list_item_load_more;
            case FOOTER_LOADING: return R.layout.ad_list_item_loading;
            case FOOTER_ERROR: return R.layout.ad_list_item_error;
            case SPACER: return R.layout.ad_list_item_spacer;
            case NO_MATCH: return R.layout.fragment_my_ads_empty;
            case NO_INTERNET_CONNECTION: return R.layout.search_results_no_internet;
            default: return -1;
        }
    }

    /**
     * The load-more button asks for the next page, a tap anywhere on the error row retries the
     * failed request, and the no-connection button starts over with a fresh load.
     */
    @Override
    protected void initView(View view, ItemType type) {
        switch (type) {
            case HEADER:
                ((TextView) view).setText(R.string.my_ads_published_ads);
                break;
            case FOOTER_MORE:
                view.findViewById(R.id.serp_load_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load(LoadAction.PAGE);
                    }
                });
                break;
            case FOOTER_ERROR:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        load(LoadAction.RETRY);
                    }
                });
                break;
            case NO_INTERNET_CONNECTION: {
                view.findViewById(R.id.no_internet_button_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load(LoadAction.NEW);
                    }
                });
                break;
            }
        }
    }

    /**
     * Only ITEM and NO_INTERNET_CONNECTION rows take per-position data here; other rows keep what
     * initView set up.
     */
    @Override
    protected void bindView(View view, ItemType type, int position) {
        switch (type) {
            case ITEM:
                SimpleAd ad = getAd(position);

                ((AdItemView) view).bindAd(ad, false, true, true, true);
                break;

            case NO_INTERNET_CONNECTION:
                view.findViewById(R.id.no_internet_button_retry).setEnabled(!hasNextPage());
                break;
        }
    }

    /**
     * Totals are read and reported before the page's ads are appended. For example unconfirmed 0,
     * rejected 1, pending 0 and pending payment 2 sum to 3, so an empty published list is allowed;
     * all zeros disallow it. Without a listener or without totals, the empty-allowed setting is
     * left as it was.
     */
    @Override
    protected Pagination parsePagination(GetAds data) {
        if (countsListener != null && data.hasTotal()) {
            int unconfirmedCount = data.getTotal().getUnconfirmed();
            int rejectedCount = data.getTotal().getRejected();
            int pendingCount = data.getTotal().getPending();
            int pendingPaymentCount = data.getTotal().getPendingPayment();
            countsListener.onCountsChanged(unconfirmedCount, rejectedCount, pendingCount, pendingPaymentCount);
            setEmptyAllowed(unconfirmedCount + rejectedCount + pendingCount + pendingPaymentCount > 0);
        }
        addAds(data.getSimpleAds());
        return data.getPagination();
    }

    /**
     * A null pageUrl fetches by the published status filter; any other value is fetched as the
     * given URL.
     */
    @Override
    protected rx.Observable<GetAds> fetch(String pageUrl) {
        return pageUrl == null
                ? ApiWrapper.getAds(SimpleAd.Status.PUBLISHED)
                : ApiWrapper.getAds(pageUrl);
    }

    public void setCountsListener(CountsListener countsListener) {
        this.countsListener = countsListener;
    }

    /**
     * Receives the four non-published status totals from responses that include totals.
     */
    public interface CountsListener {

        void onCountsChanged(int unconfirmedCount, int rejectedCount, int pendingCount, int pendingPaymentCount);

    }
}
