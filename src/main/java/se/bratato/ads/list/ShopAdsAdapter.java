/*
 * Lists one shop's ads in pages, built on the generic ad-list adapter. fetch asks for the shop's
 * first page by id and uses the serp endpoint for later pages. parsePagination adds the first top
 * ad ahead of the regular results, then returns the pagination. initView wires click handlers for
 * reloads and sets the header text, and bindView fills ad rows and the retry button's state.
 * jobPage changes the header text and adds the location to each ad row.
 */
package se.bratato.ads.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.api.ApiWrapper;
import se.bratato.api.models.response.GetSerp;
import se.bratato.api.models.response.Pagination;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.widget.AdItemView;

public class ShopAdsAdapter extends AdListAdapter<GetSerp> {

    private final String shopId;
    /**
     * Not final because setJobPage can change it after construction.
     */
    private boolean jobPage;

    public ShopAdsAdapter(Context context, String shopId, boolean jobPage) {
        super(context);
        this.shopId = shopId;
        this.jobPage = jobPage;
    }

    /**
     * Maps each row type to its layout; any type not listed, such as DONE or spacer rows, yields
     * -1.
     */
    @Override protected int getLayoutResId(ItemType viewType) {
        final int res;
        switch (viewType) {
            case EMPTY_LOADING:
                res = R.layout.ad_list_item_pulsating_boxes;
                break;
            case HEADER:
                res = R.layout.list_section_header;
                break;
            case ITEM:
                res = R.layout.ad_list_item;
                break;
            case FOOTER_PANEL:
                res = R.layout.fragment_user_ads_footer;
                break;
            case FOOTER_MORE:
                res = R.layout.ad_list_item_load_more;
                break;
            case FOOTER_LOADING:
                res = R.layout.ad_list_item_loading;
                break;
            case FOOTER_ERROR:
                res = R.layout.ad_list_item_error;
                break;
            case NO_MATCH:
                res = R.layout.shop_ads_no_match;
                break;
            case NO_INTERNET_CONNECTION:
                res = R.layout.search_results_no_internet;
                break;
            default:
                res = -1;
        }
        return res;
    }

    /**
     * Header text and click handlers are set here rather than in bindView; load-more fetches the
     * next page, error retries and no-internet restarts from the first page.
     */
    @Override protected void initView(View view, ItemType viewType) {
        switch (viewType) {
            case HEADER:
                ((TextView)view).setText(jobPage ? R.string.shop_detail_ads_header_job_page : R.string.shop_detail_ads_header);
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
                    public void onClick(View v) {
                        load(LoadAction.RETRY);
                    }
                });
                break;
            case NO_INTERNET_CONNECTION:
                view.findViewById(R.id.no_internet_button_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load(LoadAction.NEW);
                    }
                });
                break;

        }
    }

    /**
     * bindView reads jobPage on every bind, while the header text is chosen in initView.
     */
    @Override protected void bindView(View view, ItemType viewType, int position) {
        switch (viewType) {
            case ITEM:
                SimpleAd ad = getAd(position);
                ((AdItemView) view).bindAd(ad, false, ad.isInTopAdList(), false, false);
                if (jobPage) {
                    ((AdItemView) view).bindLocation(ad);
                }
                break;
            case NO_INTERNET_CONNECTION:
                // Retry is disabled while a refresh is running.
                view.findViewById(R.id.no_internet_button_retry).setEnabled(!isRefreshing());
                break;
        }
    }

    @Override protected Pagination parsePagination(GetSerp result) {
        if (result.getSerp().hasTopAds()) {
            // Only the first top ad is used, and it is added before the page's results.
            addAd(result.getSerp().getTopAds().get(0).setInTopAdList(true));
        }
        addAds(result.getSerp().getResults());
        return result.getPagination();
    }

    @Override protected rx.Observable<GetSerp> fetch(String nextPage) {
        // A null nextPage means the first page, fetched by shop id; later pages go through the
        // generic serp endpoint with the page value.
        return nextPage == null ? ApiWrapper.getShopAds(shopId) : ApiWrapper.getSerp(nextPage);
    }

    @Override protected int getSpacerCount() {
        // No spacer rows in this list.
        return 0;
    }

    public void setJobPage(boolean jobPage) {
        this.jobPage = jobPage;
    }
}
