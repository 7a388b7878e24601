/*
 * Feeds a RecyclerView with paged search results and the rows around them. createRequest builds
 * the API call for the first page or a follow-up page and sends analytics events along the way.
 * extractPagination keeps the sort state from each response, splices the first top ad and any
 * banners into the results, and passes them to the paging base class. The view-holder methods map
 * each row-type ordinal to a layout and a holder. The header row shows the remaining count and one
 * removable pill per active filter, and removing a pill rewrites the query and reloads from the
 * first page.
 */
package se.bratato.ads.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.efritin.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Iterator;
import java.util.List;

import async.Request;
import se.bratato.BratatoApplication;
import se.bratato.analytics.AdjustTracker;
import se.bratato.analytics.CustomDimension;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.models.request.EnumFilter;
import se.bratato.api.models.request.MoneyFilter;
import se.bratato.api.models.request.NumericFilter;
import se.bratato.api.models.request.Query;
import se.bratato.api.models.response.Banners;
import se.bratato.api.models.response.Filter;
import se.bratato.api.models.response.GetSerp;
import se.bratato.api.models.response.LayoutType;
import se.bratato.api.models.response.Pagination;
import se.bratato.api.models.response.SortOption;
import se.bratato.api.models.response.SortOrder;
import se.bratato.category.CategoryManager;
import se.bratato.json.Json;
import se.bratato.resources.StringResources;

public abstract class SerpAdapter extends PagedAdapter<GetSerp> {

    /**
     * Used for dimension lookups, the bold text span, inflating filter pills and creating banner
     * ad views.
     */
    protected Context context;
    /**
     * Mutated by removeFilter through setFilters, so the next first-page request built by
     * createRequest carries the reduced filter set.
     */
    private final Query query;
    /**
     * Built once and reused for every banner's loadAd call.
     */
    private final PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
    /**
     * This field and the two below are copied from the latest response in extractPagination and
     * stay null until the first page has been parsed.
     */
    private List<SortOption> sortOptions;
    private SortOption sortOption;
    private SortOrder sortOrder;
    /**
     * The active filter selection. removeFilter edits this list in place, so the list object
     * passed to setRequestFilters changes too; null or empty means the header shows no pills.
     */
    private List<se.bratato.api.models.request.Filter> requestFilters;
    /**
     * Filter definitions from the response, used only to find labels for pills; pills are drawn
     * only when this is non-null.
     */
    private List<Filter> filters;
    /**
     * Read only when a BannerViewHolder is constructed; null is treated like CLASSIC.
     */
    private LayoutType layoutType;

    public SerpAdapter(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public void setLayoutType(LayoutType layoutType) {
        this.layoutType = layoutType;
    }

    /**
     * The int view type is the ordinal of a PagedRowType, e.g. 0 maps to the first constant; a
     * value outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    private PagedRowType viewTypeAt(int position) {
        return PagedRowType.values()[position];
    }

    // Layout resource to inflate for the given view type
    protected int removeAt(int position) {
        final PagedRowType viewType = viewTypeAt(position);

        final int removeResId;
        switch(viewType) {
            case EMPTY_LOADING:
            case ITEM:
                // Placeholder and item rows both defer to the subclass, which gets the type so it
                // can pick a layout for each.
                removeResId = getItemLayout(viewType);
                break;
            case BANNER:
                removeResId = R.layout.ad_item_banner_view;
                break;
            case HEADER:
                removeResId = R.layout.search_results_list_header_count;
                break;
            case FOOTER_MORE:
                removeResId = R.layout.ad_list_item_load_more;
                break;
            case FOOTER_LOADING:
                removeResId = R.layout.ad_list_item_loading;
                break;
            case FOOTER_DONE:
                removeResId = R.layout.ad_list_item_done;
                break;
            case FOOTER_ERROR:
                removeResId = R.layout.ad_list_item_error;
                break;
            case SPACER:
                removeResId = R.layout.ad_list_item_spacer;
                break;
            case NO_MATCH:
                removeResId = R.layout.search_results_no_match;
                break;
            case NO_INTERNET_CONNECTION:
                removeResId = R.layout.search_results_no_internet;
                break;
            default:
                // Any type without its own case yields -1.
                removeResId = -1;
        }
        return removeResId;
    }

    /**
     * Order matters: the top ad is inserted before banners are placed, so banner positions are
     * computed against a list that already holds it, and addItems runs only after both splices.
     */
    @Override protected Pagination extractPagination(GetSerp serp) {
        sortOptions = serp.getSerp().getSortOptions();
        sortOption = serp.getSerp().getSortOption();
        sortOrder = serp.getSerp().getSortOrder();
        // Only the first top ad is used; it is flagged as a top-list ad and put at index 0, ahead
        // of the regular results.
        if (serp.getSerp().hasTopAds()) {
            serp.getSerp().getResults().add(0, serp.getSerp().getTopAds().get(0).setInTopAdList(true));
        }
        if (serp.getBanners() != null) {
            // The raw List cast lets populateBanners insert Banners objects into the same list as
            // the ads; bindBanner later reads them back with getItem.
            populateBanners(serp.getBanners(), (List) serp.getSerp().getResults());
        }
        addItems(serp.getSerp().getResults());
        return serp.getPagination();
    }

    protected abstract void populateBanners(Banners banners, List<Object> results);

    @Override
    protected Request<GetSerp> createRequest(String nextPage) {
        final Request<GetSerp> request;
        // A null nextPage means a fresh first-page load; otherwise nextPage is handed to
        // ApiWrapper.getSerp(String) as the page to fetch.
        if (nextPage == null) {
            // A non-empty query string means a narrowed search, so the request is reported with
            // vertical, category, location and filter dimensions and sent with the query's HTTP
            // parameters.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(query.toString())) {
                final String verticalName = CategoryManager.INSTANCE.getVerticalName(query.getCategory());
                CustomDimension vertical = CustomDimension.stringDimension(verticalName);
                // Category, location and filter dimensions stay null when the query lacks them and
                // are passed to the trackers as null.
                CustomDimension category = null;
                if (query.getCategory() != null) {
                    category = CustomDimension.intDimension(query.getCategory());
                }
                CustomDimension location = null;
                if (query.getLocation() != null) {
                    location = CustomDimension.intMetric(query.getLocation());
                }
                CustomDimension filters = null;
                // The filter text is recorded only when the HTTP query string is non-empty.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(query.asHttpQuery().toString())) {
                    filters = CustomDimension.textMetric(query.asHttpQuery().toString());
                }
                GoogleAnalyticsTracker.sendScreenView("Home", vertical, category, location, filters);
                GoogleAnalyticsTracker.sendRequestWithLabel("Home", "Ads", verticalName, vertical, category, location, filters);
                SnowplowTracker.trackRequestEvent("Home", "Ads", verticalName, query.asHttpQuery().toString());
                new AdjustTracker(BratatoApplication.appContext).trackSimpleEvent(AdjustTracker.AdjustEventName.SEARCH_REQUEST_ADS);
                request = new Request<>(ApiWrapper.getSerp(query.asHttpQuery()));
            } else {
                // With an empty query, only plain "Ads" request events are sent and the
                // unparameterised serp endpoint is called.
                GoogleAnalyticsTracker.sendRequest("Home", "Ads");
                SnowplowTracker.trackRequest("Home", "Ads");
                new AdjustTracker(BratatoApplication.appContext).trackSimpleEvent(AdjustTracker.AdjustEventName.SEARCH_REQUEST_ADS);
                request = new Request<>(ApiWrapper.getSerp());
            }
        } else {
            // Follow-up pages are tracked as "AdsPage" with their own Adjust event name.
            GoogleAnalyticsTracker.sendRequest("Home", "AdsPage");
            SnowplowTracker.trackRequest("Home", "AdsPage");
            new AdjustTracker(BratatoApplication.appContext).trackSimpleEvent(AdjustTracker.AdjustEventName.SEARCH_REQUEST_ADS_PAGE);
            request = new Request<>(ApiWrapper.getSerp(nextPage));
        }
        return request;
    }

    @Override protected int getPanelCount() {
        // No panel rows are added in this list.
        return 0;
    }

    @Override protected int getDoneFooterCount() {
        // One "done" footer appears only when there is no next page, nothing is loading and at
        // least one data row exists; e.g. a finished load with zero results gets no done footer.
        return !hasNextPage() && !isLoading() && getDataCount() > 0 ? 1 : 0;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public SortOption getSortOption() {
        return sortOption;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    protected int getDimenPixels(int res) {
        // getDimension returns a float in pixels; the cast truncates, so 16.5 becomes 16.
        return (int) context.getResources().getDimension(res);
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    public void setRequestFilters(List<se.bratato.api.models.request.Filter> requestFilters) {
        this.requestFilters = requestFilters;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching it, so the view gets layout params from
        // the RecyclerView; BaseViewHolder relies on those params to set full span.
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(removeAt(viewType), parent, false);

        // Each listed type gets its own holder; any other ordinal falls through to
        // UnknownViewHolder.
        final PagedRowType type = viewTypeAt(viewType);
        switch (type) {
            case EMPTY_LOADING:
                return new EmptyLoadingViewHolder(layout);
            case ITEM:
                return createItemViewHolder(layout);
            case BANNER:
                return new BannerViewHolder(layout);
            case HEADER:
                return new HeaderViewHolder(layout);
            case FOOTER_MORE:
                return new LoadMoreViewHolder(layout);
            case FOOTER_LOADING:
                return new LoadingViewHolder(layout);
            case FOOTER_DONE:
                return new DoneViewHolder(layout);
            case FOOTER_ERROR:
                return new ErrorViewHolder(layout);
            case SPACER:
                return new SpacerViewHolder(layout);
            case NO_MATCH:
                return new NoMatchViewHolder(layout);
            case NO_INTERNET_CONNECTION:
                return new NoInternetViewHolder(layout);
        }
        return new UnknownViewHolder(layout);
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(View view);

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type comes from the holder rather than the position. Only these four row types need
        // per-position binding; the rest are fully set up in their constructors.
        final PagedRowType type = viewTypeAt(holder.getItemViewType());
        switch(type) {
            case ITEM:
                bindItem(holder, position);
                break;
            case BANNER:
                bindBanner((BannerViewHolder) holder, position);
                break;
            case HEADER:
                bindHeader(holder);
                break;
            case NO_INTERNET_CONNECTION:
                bindNoInternet((NoInternetViewHolder) holder);
                break;
        }
    }

    protected abstract void bindItem(RecyclerView.ViewHolder holder, int position);

    /**
     * Rebuilds the whole header on every bind: first the count text, then the pills, since a
     * recycled header still holds the views from its last bind.
     */
    protected void bindHeader(RecyclerView.ViewHolder holder) {

        HeaderViewHolder viewHolder = (HeaderViewHolder)holder;

        // The bold span covers only the number: if the label text is two characters, "XX " puts
        // boldStart at 3, and a count of 123 makes the span [3, 6).
        final int remainingCount = getRemainingCount();
        final String remainingCountStr = Integer.toString(remainingCount);
        final String resultsTextStr = StringResources.getString(R.string.search_results_header_item_count);

        final SpannableStringBuilder str = new SpannableStringBuilder(resultsTextStr).append(" ");
        int boldStart = str.length();
        // The trailing noun is a plural resource chosen by the same count, so 1 and 5 can get
        // different words.
        str.append(remainingCountStr).append(" ").append(StringResources.getQuantityString(R.plurals.search_results_header_item_count_ads, remainingCount));
        str.setSpan(new TextAppearanceSpan(context, R.style.NewText_Heading_Small_Bold), boldStart, boldStart + remainingCountStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.getResultsCountView().setText(str);

        final LinearLayout filterPillsLayout = viewHolder.getFilterPillsLayout();

        // Keep the first child, drop the pills from the previous bind
        if (filterPillsLayout.getChildCount() > 1) {
            // Without this, each rebind of a recycled header would append a second copy of every
            // pill.
            filterPillsLayout.removeViews(1, filterPillsLayout.getChildCount() - 1);
        }

        // Pills need both the selection and the definitions; if either is missing, only the count
        // is shown.
        if (requestFilters != null && !requestFilters.isEmpty() && filters != null) {
            final LayoutInflater inflater = LayoutInflater.from(context);

            for (final se.bratato.api.models.request.Filter f : requestFilters) {
                if (f instanceof EnumFilter) {
                    EnumFilter reqEnumFilter = (EnumFilter) f;

                    se.bratato.api.models.response.EnumFilter resEnumFilter = null;
                    // The definition is found by the type string "enum" and a matching key, and
                    // the first match wins; the cast relies on that type string.
                    for (Filter filter : filters) {
                        if (filter.getType().equals("enum")) {
                            if (filter.getKey().equals(f.getKey())) {
                                resEnumFilter = (se.bratato.api.models.response.EnumFilter) filter;
                                break;
                            }
                        }
                    }
                    if (resEnumFilter != null) {
                        // One pill per selected value that matches a defined value, labelled
                        // "FilterLabel: ValueLabel"; selected values with no matching definition
                        // get no pill.
                        for (final String ef : reqEnumFilter.getValues()) {
                            for (se.bratato.api.models.response.EnumFilter.Value v : resEnumFilter.getValues()) {
                                if (v.getKey().equals(ef)) {
                                    final String filterStr = resEnumFilter.getLabel() + ": " + v.getLabel();

                                    final View pill = inflater.inflate(R.layout.search_result_filter_pill, filterPillsLayout, false);
                                    final TextView textView = (TextView)pill.findViewById(R.id.filter_pill_text);
                                    textView.setText(filterStr);

                                    // The pill is removed from the layout right away, then
                                    // removeFilter drops only this one value and reloads.
                                    pill.findViewById(R.id.filter_pill_remove).setOnClickListener(new View.OnClickListener() {
                                        @Override public void onClick(View v) {
                                            filterPillsLayout.removeView(pill);
                                            removeFilter(f, ef);
                                        }
                                    });
                                    filterPillsLayout.addView(pill);
                                }
                            }
                        }
                    }
                } else if (f instanceof MoneyFilter) {
                    // A money pill is drawn only when at least one bound is set; a filter with
                    // neither bound gets none.
                    if (((MoneyFilter) f).getMinimum() != null || ((MoneyFilter) f).getMaximum() != null) {
                        se.bratato.api.models.response.MoneyFilter resMoneyFilter = null;
                        for (Filter filter : filters) {
                            if (filter.getType().equals("money")) {
                                if (filter.getKey().equals(f.getKey())) {
                                    resMoneyFilter = (se.bratato.api.models.response.MoneyFilter) filter;
                                    break;
                                }
                            }
                        }
                        if (resMoneyFilter != null) {
                            final Integer min = ((MoneyFilter) f).getMinimum();
                            final Integer max = ((MoneyFilter) f).getMaximum();

                            // One pill per currency whose key equals the request's currency key.
                            for (se.bratato.api.models.response.MoneyFilter.Currency currency : resMoneyFilter.getCurrencies()) {
                                if (currency.getKey().equals(((MoneyFilter) f).getCurrency())) {
                                    // Missing bounds print as "...", e.g. minimum 100 and no
                                    // maximum gives "<currency label> 100 - ...".
                                    final String filterStr =
                                            currency.getLabel() +
                                                    ' ' +
                                                    (min == null ? "..." : min) +
                                                    ' ' +
                                                    "-" +
                                                    ' ' +
                                                    (max == null ? "..." : max);

                                    final View pill = inflater.inflate(R.layout.search_result_filter_pill, filterPillsLayout, false);
                                    final TextView textView = (TextView)pill.findViewById(R.id.filter_pill_text);
                                    textView.setText(filterStr);

                                    pill.findViewById(R.id.filter_pill_remove).setOnClickListener(new View.OnClickListener() {
                                        @Override public void onClick(View v) {
                                            filterPillsLayout.removeView(pill);
                                            // A null subfilter is passed because removeFilter
                                            // drops non-enum filters as a whole.
                                            removeFilter(f, null);
                                        }
                                    });

                                    filterPillsLayout.addView(pill);
                                }
                            }
                        }
                    }
                } else if (f instanceof NumericFilter) {
                    // Same rule as money filters: no pill unless a minimum or maximum is set.
                    if (((NumericFilter) f).getMinimum() != null || ((NumericFilter) f).getMaximum() != null) {
                        se.bratato.api.models.response.NumericFilter resNumericFilter = null;
                        for (Filter filter : filters) {
                            if (filter.getType().equals("numeric")) {
                                if (filter.getKey().equals(f.getKey())) {
                                    resNumericFilter = (se.bratato.api.models.response.NumericFilter) filter;
                                    break;
                                }
                            }
                        }
                        if (resNumericFilter != null) {
                            final Double min = ((NumericFilter) f).getMinimum();
                            final Double max = ((NumericFilter) f).getMaximum();

                            // Bounds are truncated with longValue, so a minimum of 2.7 and no
                            // maximum give "<label>: 2 - ...".
                            final String filterStr =
                                    resNumericFilter.getLabel() + ":" +
                                            ' ' +
                                            (min == null ? "..." : min.longValue()) +
                                            ' ' +
                                            "-" +
                                            ' ' +
                                            (max == null ? "..." : max.longValue());

                            final View pill = inflater.inflate(R.layout.search_result_filter_pill, filterPillsLayout, false);
                            final TextView textView = (TextView)pill.findViewById(R.id.filter_pill_text);
                            textView.setText(filterStr);

                            pill.findViewById(R.id.filter_pill_remove).setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    filterPillsLayout.removeView(pill);
                                    removeFilter(f, null);
                                }
                            });

                            filterPillsLayout.addView(pill);
                        }
                    }
                }
            }
        }
    }

    private void bindBanner(BannerViewHolder holder, int position) {
        // The item at a banner row must be the Banners object that populateBanners placed there.
        Banners banners = (Banners) getItem(position);
        LinearLayout bannerLayout = (LinearLayout) holder.itemView;
        // Ad views from the previous bind are destroyed before being removed, so a recycled holder
        // does not keep running old ads.
        for (int i = 0; i < bannerLayout.getChildCount(); i++) {
            View child = bannerLayout.getChildAt(i);
            if (child instanceof PublisherAdView) {
                ((PublisherAdView) child).destroy();
            }
        }
        bannerLayout.removeAllViews();

        // Uses the Android inline banner settings for the slot and sizes.
        Banners.Inline inline = banners.getAndroid().getInline();

        int size = inline.getSizes().size();
        AdSize[] adsizes = new AdSize[size];

        // One AdSize per configured width and height pair, all offered to the same ad view.
        for (int i = 0; i < size; i++) {
            adsizes[i] = new AdSize(inline.getSizes().get(i).getWidth(), inline.getSizes().get(i).getHeight());
        }

        // A new ad view is created and loaded on every bind, using the shared request.
        PublisherAdView adView = new PublisherAdView(context);
        adView.setAdSizes(adsizes);
        adView.setAdUnitId(inline.getSlot());
        adView.loadAd(adRequest);

        bannerLayout.addView(adView);

    }

    private void bindNoInternet(NoInternetViewHolder holder) {
        // Retry stays disabled while a refresh is running, so a second load cannot be started from
        // this row.
        holder.retryButton.setEnabled(!isRefreshing());
    }

    private class UnknownViewHolder extends BaseViewHolder {
        public UnknownViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class EmptyLoadingViewHolder extends BaseViewHolder {
        public EmptyLoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class NoInternetViewHolder extends BaseViewHolder {
        public View retryButton;

        public NoInternetViewHolder(View itemView) {
            super(itemView);
            retryButton = itemView.findViewById(R.id.no_internet_button_retry);
            // The row itself is disabled; only the retry button reacts, and it restarts loading
            // from the first page.
            itemView.setEnabled(false);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SerpAdapter.this.load(LoadAction.NEW);
                }
            });
        }
    }

    private class NoMatchViewHolder extends BaseViewHolder {
        public NoMatchViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class SpacerViewHolder extends BaseViewHolder {
        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class HeaderViewHolder extends BaseViewHolder {
        TextView resultsCountView;
        LinearLayout filterPillsLayout;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            filterPillsLayout = (LinearLayout) itemView.findViewById(R.id.serp_filter_pills_layout);
            resultsCountView = (TextView) itemView.findViewById(R.id.search_result_view);
            // The header is disabled as a whole; only its pill remove buttons take taps.
            itemView.setEnabled(false);
        }

        public TextView getResultsCountView() {
            return resultsCountView;
        }

        public LinearLayout getFilterPillsLayout() {
            return filterPillsLayout;
        }
    }

    private class ErrorViewHolder extends BaseViewHolder {
        public ErrorViewHolder(View itemView) {
            super(itemView);
            // Tapping anywhere on the error row retries the failed load.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    load(LoadAction.RETRY);
                }
            });
        }
    }

    private class DoneViewHolder extends BaseViewHolder {
        public DoneViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class LoadingViewHolder extends BaseViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class LoadMoreViewHolder extends BaseViewHolder {
        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            // The load-more button asks the base class for the next page.
            itemView.findViewById(R.id.serp_load_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    load(LoadAction.PAGE);
                }
            });
        }
    }

    public class BannerViewHolder extends BaseViewHolder {

        public BannerViewHolder(View itemView) {
            super(itemView);

            // Banners get 16 of top padding in every layout; the bottom is 16 for null or CLASSIC
            // and 8 otherwise. The value is read once, at construction.
            if (layoutType == null || layoutType == LayoutType.CLASSIC) {
                itemView.setPadding(
                        0,
                        getDimenPixels(R.dimen.gap_16),
                        0,
                        getDimenPixels(R.dimen.gap_16));
            } else {
                itemView.setPadding(
                        0,
                        getDimenPixels(R.dimen.gap_16),
                        0,
                        getDimenPixels(R.dimen.gap_8));
            }
        }

    }

    // Non-item rows span the full width in a staggered grid
    private class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
            // Full span is set only when the RecyclerView uses a staggered grid; other layout
            // managers give other params and are left as they are.
            if (itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams()).setFullSpan(true);
            }
        }

    }

    /**
     * Returns the layout for the placeholder row and the item row; removeAt calls it for both.
     */
    protected abstract int getItemLayout(PagedRowType viewType);

    public interface PositionListener {
        void onPosition(int position);
    }

    /**
     * Updates the selection, rewrites the query's filter parameter and reloads from scratch; if
     * requestFilters is null, the iterator or remove call throws NullPointerException.
     */
    private void removeFilter(final se.bratato.api.models.request.Filter filter, String subfilter) {
        GoogleAnalyticsTracker.sendTap("Home", "RemoveFilter");
        SnowplowTracker.trackTap("Home", "RemoveFilter");

        if (filter instanceof EnumFilter) {
            Iterator<se.bratato.api.models.request.Filter> iterator = requestFilters.iterator();
            while(iterator.hasNext()) {
                se.bratato.api.models.request.Filter f = iterator.next();
                if (f instanceof EnumFilter) {
                    if (f.getKey().equals(filter.getKey())) {
                        ((EnumFilter) f).getValues().remove(subfilter);
                        if (((EnumFilter) f).getValues().isEmpty()) {
                            iterator.remove();
                        }
                        // Stops at the first enum filter with a matching key.
                        break;
                    }
                }
            }
        } else {
            // Money and numeric filters are removed whole, matched through equals.
            requestFilters.remove(filter);
        }
        // The remaining filters are serialised as a JSON array; an empty or null list clears the
        // query's filters instead.
        query.setFilters(requestFilters != null && !requestFilters.isEmpty() ? Json.toJson(requestFilters.toArray()) : null);
        // A NEW load goes through createRequest with a null page, so the edited query is sent.
        load(LoadAction.NEW);
    }

}
