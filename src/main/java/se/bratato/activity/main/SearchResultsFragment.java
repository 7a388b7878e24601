/*
 * The search results tab. A collapsing header shows the current search (filters, location,
 * category, keyword), each opening its picker; the results come from a SerpAdapter, fluid or
 * large by LayoutType, and page as the list nears its end unless data saving is on. The fragment
 * works on the very Query that MainActivity hands it, so a changed search stays when the tab is
 * shown again.
 */
package se.bratato.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import se.bratato.account.AccountManager;
import se.bratato.account.CategoryPreferences;
import se.bratato.account.SettingsManager;
import se.bratato.activity.addetail.AdDetailActivity;
import se.bratato.activity.filter.CategoryFilterActivity;
import se.bratato.activity.filter.LocationActivity;
import se.bratato.activity.filter.QuickSearchActivity;
import se.bratato.activity.filter.SearchFiltersActivity;
import se.bratato.activity.main.ui.AppBarStateListener;
import se.bratato.activity.main.ui.SerpScrollingBehavior;
import se.bratato.activity.postedit.PostEditAdActivity;
import se.bratato.adlist.FluidAdAdapter;
import se.bratato.adlist.LargeAdAdapter;
import se.bratato.ads.list.LoadAction;
import se.bratato.ads.list.SerpAdapter;
import se.bratato.ads.query.AdFilter;
import se.bratato.ads.query.AdReference;
import se.bratato.ads.query.SearchQuery;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.models.request.Query;
import se.bratato.api.models.response.Filter;
import se.bratato.api.models.response.LayoutType;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.category.Category;
import se.bratato.category.CategoryManager;
import se.bratato.fragment.base.BaseFragment;
import se.bratato.json.Json;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree;
import se.bratato.ui.EndlessScrollListener;
import se.bratato.widget.PostAdFloatingButton;
import se.bratato.widget.Tooltip;

/**
 * The adapter is built with this fragment as its PositionListener, so onPosition receives a
 * position in the adapter's item list, banners included.
 */
public class SearchResultsFragment extends BaseFragment implements SerpAdapter.PositionListener {

    /**
     * These request codes pair each picker with its case in onActivityResult; a result under any
     * other code returns there without reloading.
     */
    private static final int REQUEST_QUICK_SEARCH = 1;
    private static final int REQUEST_FILTERS = 2;
    private static final int REQUEST_CATEGORY = 3;
    private static final int REQUEST_LOCATION = 4;

    /**
     * Set by newInstance, or read from the arguments in onCreate, and then changed in place by
     * onCreate, loadResults and onActivityResult; every adapter that loadResults builds gets this
     * same object.
     */
    private Query query;
    /**
     * The server's filters of the last filter screen result, as JSON; the filter pills and the
     * next filter screen read them.
     */
    private String serpFilters;
    /**
     * Taken from findLayoutType in onCreate and after a category change, or from the filter
     * screen's result; loadResults uses it to pick the adapter and the layout manager.
     */
    private LayoutType layoutType;
    /**
     * Replaced on every loadResults; the filter button and the scroll listener read this field, so
     * they always work on the newest adapter.
     */
    private SerpAdapter adapter;
    private RecyclerView recyclerView;
    private TextView searchView;
    private TextView categoryView;
    private TextView locationView;

    /**
     * Both are set: the field serves this instance directly, and the arguments let onCreate
     * rebuild the query when the system recreates the fragment with the field still null.
     */
    public static SearchResultsFragment newInstance(Query query) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.query = query;
        fragment.setArguments(Json.toBundle(query));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("Home");
        // A fragment restored by the system has only its arguments.
        if (query == null) {
            query = Json.fromBundle(getArguments(), Query.class);
        }
        query.addBanners();
        // Must follow the query setup, since the layout depends on the query's category.
        layoutType = findLayoutType();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.label_main_drawer_serp);
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);

        searchView = (TextView) view.findViewById(R.id.search_view_container);
        categoryView = (TextView) view.findViewById(R.id.search_category);
        locationView = (TextView) view.findViewById(R.id.search_location);
        recyclerView = (RecyclerView) view.findViewById(R.id.serp_recycler_view);
        // Final so that the click and scroll listeners below can reach it.
        final PostAdFloatingButton postAdButton = (PostAdFloatingButton) view.findViewById(R.id.serp_post_ad_button);

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuickSearch();
            }
        });
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category picker gets only the current category id; its answer is handled
                // under REQUEST_CATEGORY, which also clears the type and filters.
                startActivityForResult(CategoryFilterActivity.createIntent(getContext(),
                        new AdReference(query.getCategory(), null, null, false)), REQUEST_CATEGORY);
            }
        });
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location picker starts from the current location; its answer is handled
                // under REQUEST_LOCATION.
                startActivityForResult(LocationActivity.createIntent(getContext(),
                        new AdFilter.Builder(query.getLocation()).build()), REQUEST_LOCATION);
            }
        });
        view.findViewById(R.id.search_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sort options and the current sort are the ones of the last loaded page.
                SearchQuery searchQuery = new SearchQuery(adapter.getSortOptions(), adapter.getSortOption(),
                        adapter.getSortOrder(), layoutType, query.getByPayingMember(), query.getCategory(),
                        query.getType(), query.getFilters(), serpFilters, query.getType());
                // The answer comes back under REQUEST_FILTERS, which can change the category,
                // type, sort, filters and layout in one step.
                startActivityForResult(SearchFiltersActivity.createIntent(getContext(), searchQuery), REQUEST_FILTERS);
            }
        });
        postAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting needs an account; otherwise the host shows sign-in, and the cast
                // requires the host to be a MainActivity.
                if (AccountManager.INSTANCE.isLoggedIn()) {
                    startActivity(PostEditAdActivity.createIntent(getContext()));
                } else {
                    ((MainActivity) getActivity()).showSignInToPostAd();
                }
            }
        });

        // The button fades while the header is collapsed, and the search tip shows the first time
        // the whole header is in view.
        SerpScrollingBehavior behavior =
                (SerpScrollingBehavior) ((CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams()).getBehavior();
        behavior.setListener(new SerpScrollingBehavior.ScrollProgressListener() {
            @Override
            public void onScrollProgress(float progress) {
                // Any progress above zero raises the button; only a progress of exactly zero
                // lowers it.
                postAdButton.setRaised(progress > 0f);
            }
        });
        ((AppBarLayout) view.findViewById(R.id.serp_app_bar)).addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout layout, State state) {
                // showSearchTooltip sets the seen flag before it shows anything, so later
                // expansions skip the tip.
                if (state == State.EXPANDED && !AccountManager.INSTANCE.isSeenSearchTooltip()) {
                    showSearchTooltip();
                }
            }
        });

        // Runs after the header views are found, because loadResults writes the search, category
        // and location texts into them.
        loadResults();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counted on every resume, whereas ScreenTracker counts only once per onCreate.
        SnowplowTracker.trackPageView("Home");
    }

    /**
     * Builds the adapter and the list for the current query and layout and loads the first page.
     */
    private void loadResults() {
        Category category = CategoryManager.INSTANCE.getCategory(query.getCategory());
        // Without a location the lookup is skipped and the header reads "all locations"; an
        // unknown category likewise reads "all categories".
        LocationTree.LocationNode location = query.getLocation() == null ? null
                : LocationManager.INSTANCE.getLocation(query.getLocation());
        searchView.setText(query.getQuery());
        categoryView.setText(category == null ? getString(R.string.serp_all_categories) : category.getName());
        locationView.setText(location == null ? getString(R.string.serp_all_locations) : location.getTitle());

        final RecyclerView.LayoutManager layoutManager;
        // FLUID uses two staggered columns and asks for image metadata; any other layout uses a
        // single list and removes the metadata, because the query is shared across reloads and may
        // still carry it from an earlier fluid load.
        if (layoutType == LayoutType.FLUID) {
            query.addImageMetaData();
            adapter = new FluidAdAdapter(getContext(), query, this);
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        } else {
            query.removeImageMetaData();
            adapter = new LargeAdAdapter(getContext(), query, this);
            layoutManager = new LinearLayoutManager(getContext());
        }
        adapter.setLayoutType(layoutType);
        // The filter pills are restored only when both the request filters and the server's
        // filters are known; after a category change both are null, so the new adapter starts
        // without pills.
        if (query.getFilters() != null && serpFilters != null) {
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
            adapter.setRequestFilters(new ArrayList<>(Arrays.asList(
                    Json.fromJson(query.getFilters(), se.bratato.api.models.request.Filter[].class))));
            adapter.setFilters(Arrays.asList(Json.fromJson(serpFilters, Filter[].class)));
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The same RecyclerView is reused after each picker result, so without clearing, every
        // reload would add another listener and one scroll could request the next page several
        // times.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // With data saving on, only the load-more row fetches the next page.
                if (!SettingsManager.INSTANCE.isDataSaving() && adapter.hasNextPage() && !adapter.isFailed()) {
                    adapter.load(LoadAction.PAGE);
                }
            }
        });
        // NEW fetches the first page for the rebuilt adapter.
        adapter.load(LoadAction.NEW);
    }

    /**
     * The layout the user chose for the category, else the category's default; CLASSIC without a
     * category or with data saving on.
     */
    private LayoutType findLayoutType() {
        Category category = CategoryManager.INSTANCE.getCategory(query.getCategory());
        // With data saving on, the choice falls back to CLASSIC even when the user picked a
        // layout, which also keeps images light.
        if (category == null || SettingsManager.INSTANCE.isDataSaving()) {
            return LayoutType.CLASSIC;
        }
        // The preference is keyed by the category id as a string; for example, category 12 is
        // looked up under "12".
        String chosen = CategoryPreferences.INSTANCE.getCategory(Integer.toString(category.getId()));
        String layout = chosen != null ? chosen : category.getDefaultSerpLayout();
        // Upper-casing with Locale.ROOT avoids locale-specific letter rules, so a stored "fluid"
        // becomes FLUID; valueOf throws IllegalArgumentException for a name that LayoutType lacks.
        return layout == null ? LayoutType.CLASSIC : LayoutType.valueOf(layout.toUpperCase(Locale.ROOT));
    }

    private void openQuickSearch() {
        // The quick search screen gets the whole query, and its answer is handled under
        // REQUEST_QUICK_SEARCH.
        startActivityForResult(QuickSearchActivity.createIntent(getContext(), query), REQUEST_QUICK_SEARCH);
    }

    private void showSearchTooltip() {
        // The flag is saved before the tip is shown, so the tip appears at most once even if it is
        // dismissed.
        AccountManager.INSTANCE.setSeenSearchTooltip(true);
        TextView text = new TextView(getContext());
        text.setText(R.string.serp_search_tooltip);
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.pure_white));
        // Anchored to the search text, and tapping it opens quick search just as tapping the field
        // does.
        new Tooltip(getActivity())
                .setView(text)
                .anchorTo(searchView, 0, 0)
                .setClickListener(new Tooltip.ClickListener() {
                    @Override
                    public void onClick() {
                        openQuickSearch();
                    }
                })
                .show();
    }

    /**
     * The position counts banners too; the detail screen gets the ads alone.
     */
    @Override
    public void onPosition(int position) {
        // For example, with items [banner, ad A, ad B] and position 2, the list is [A, B] and
        // adPosition is 1; a position on a banner leaves adPosition at 0, the first ad.
        List<SimpleAd> ads = new ArrayList<>();
        int adPosition = 0;
        List<Object> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof SimpleAd) {
                if (i == position) {
                    adPosition = ads.size();
                }
                ads.add((SimpleAd) items.get(i));
            }
        }
        startActivity(AdDetailActivity.createIntent(getContext(), ads, adPosition));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing and triggers no reload.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_QUICK_SEARCH:
                // The search screen returns the other values as it got them, but a popular search clears the category.
                Query searched = Json.fromJson(data.getStringExtra("extras"), Query.class);
                // Only the search text and category are taken from the answer; the rest of the
                // shared query stays as it was.
                query.setQuery(searched.getQuery()).setCategory(searched.getCategory());
                break;
            case REQUEST_FILTERS:
                SearchQuery result = Json.fromJson(data.getStringExtra("extras"), SearchQuery.class);
                query.setCategory(result.getCategoryId())
                        .setType(result.getAdType())
                        .setByPayingMember(result.isExpanded())
                        .setSort(result.getSortOption())
                        .setOrder(result.getSortOrder())
                        .setFilters(result.getKeyword());
                serpFilters = result.getLocation();
                // The filter screen can switch the layout, and the reload below rebuilds the
                // adapter and layout manager to match.
                layoutType = result.getLayout();
                break;
            case REQUEST_CATEGORY:
                // The ad types and filters belong to the old category.
                query.setCategory(Json.fromJson(data.getStringExtra("extras"), AdReference.class).getId())
                        .setType(null)
                        .setFilters(null);
                // Cleared so that loadResults restores no pills from the old category.
                serpFilters = null;
                // Recomputed because the layout depends on the new category's preference or
                // default.
                layoutType = findLayoutType();
                break;
            case REQUEST_LOCATION:
                query.setLocation(Json.fromJson(data.getStringExtra("extras"), AdFilter.class).getCategoryId());
                break;
            default:
                // An unknown request code leaves the list as it is.
                return;
        }
        // Each handled result refreshes the header texts, rebuilds the adapter and reloads from
        // the first page.
        loadResults();
    }
}
