/*
 * Screen for editing a search: category, ad type, per-category filters, seller type, sort order
 * and result layout, returning a new SearchQuery. onCreate decodes the incoming query, builds the
 * fixed controls, then runs onCategoryLoaded. For a leaf category that shows the ad type choices.
 * Choosing an ad type calls loadFilters, which either reuses filter descriptions carried in the
 * query or fetches them, and onFiltersLoaded rebuilds the filter views. The apply button collects
 * every item's selection into a new query and returns RESULT_OK only if it differs from the
 * incoming one.
 */
package se.bratato.activity.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.bratato.account.CategoryPreferences;
import se.bratato.account.SettingsManager;
import se.bratato.activity.BaseActivity;
import se.bratato.ads.query.AdReference;
import se.bratato.ads.query.SearchQuery;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.AdType;
import se.bratato.api.models.request.Query;
import se.bratato.api.models.response.Filter;
import se.bratato.api.models.response.GetSerp;
import se.bratato.api.models.response.GetSortOption;
import se.bratato.api.models.response.LayoutType;
import se.bratato.api.models.response.Serp;
import se.bratato.api.models.response.SortOption;
import se.bratato.category.Category;
import se.bratato.category.CategoryManager;
import se.bratato.json.Json;
import se.bratato.ui.AdTypeLabels;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.multiview.MultiView;

public class SearchFiltersActivity extends BaseActivity {

    private View progressView;
    private LinearLayout filtersContainer;
    private View chooseCategoryView;
    private View chooseCategoryTextView;

    private View radioContainer;
    private RadioGroup adTypeRadioGroup;
    private RadioButton leftAdTypeButton;
    private RadioButton rightAdTypeButton;
    private View multiViewContainer;
    private MultiView adTypeMultiView;
    private View applyButton;

    private MultiView sellerTypeMultiView;
    private MultiView sortMultiView;
    private MultiView galleryViewMultiView;
    private View galleryViewTitle;

    /**
     * Pending filter fetch. It is set when loadFilters subscribes, nulled when results arrive, and
     * unsubscribed by setLoading and onDestroy.
     */
    private Subscription searchSubscription;
    private SearchQuery searchParams;
    /**
     * Filter descriptions decoded from the incoming query. They are reused instead of a fetch when
     * the chosen ad type equals the query's secondary ad type.
     */
    private List<Filter> initialFilters;
    /**
     * Descriptions currently shown. applyFilters serializes them into the new query.
     */
    private List<Filter> serpFilters;
    private List<SortOption> sortOptions;
    private AdType initialAdType;
    private AdType currentAdType;
    private List<AdType> adTypes = Collections.emptyList();
    private int categoryId;
    /**
     * Replaced by the factory's list on each load and cleared by setLoading.
     */
    private List<FilterItem> filterItems = Collections.emptyList();
    /**
     * Saved choices decoded from the incoming query. They are applied to the first set of items
     * built and then nulled.
     */
    private List<se.bratato.api.models.request.Filter> requestFilters;
    /**
     * Set while the ad type controls are reset for a non-leaf category, so clearing the radio
     * group does not start a filter load.
     */
    private boolean ignoreAdTypeChanges;

    private boolean categoryIsFinal;
    private final Action1<List<Filter>> onFiltersLoaded = new Action1<List<Filter>>() {
        @Override
        public void call(List<Filter> filters) {
            // setLoading(false) first empties the container and item list, so the new items
            // replace the old ones instead of being appended.
            setLoading(false);

            filterItems = FilterItemFactory.createItems(SearchFiltersActivity.this, filters, requestFilters);

            // Each item is added after its own separator view.
            for (FilterItem item : filterItems) {
                View separator =
                        getLayoutInflater().inflate(R.layout.view_separator, filtersContainer, false);
                filtersContainer.addView(separator);
                View itemView = item.getView();
                filtersContainer.addView(itemView);
            }

            // Nulling the saved choices means they are restored only on the first load. Switching
            // ad type later shows the items unselected.
            requestFilters = null;
            searchSubscription = null;
        }
    };

    private Action1<Boolean> onCategoryLoaded = new Action1<Boolean>() {
        @Override
        public void call(Boolean categoryIsFinal) {
            // Ad type and filter controls appear only for a leaf category. Otherwise everything is
            // reset and hidden until a narrower category is chosen.
            if (categoryIsFinal) {
                Category category = CategoryManager.INSTANCE.getCategory(categoryId);
                // Shadows the field. The labels below use the category's own id.
                int categoryId = category.getId();
                adTypes = category.getAllAdTypes();
                // With one ad type there is nothing to choose, so filters load at once. Apply
                // stays disabled until onFiltersLoaded re-enables it through setLoading(false).
                if (adTypes.size() == 1) {
                    applyButton.setEnabled(false);
                    currentAdType = adTypes.get(0);
                    loadFilters();
                    ViewUtils.setVisible(filtersContainer, true);
                } else if (adTypes.size() == 2) {
                    // Cleared so that checking a button below reaches the radio group listener,
                    // which loads filters for that ad type.
                    ignoreAdTypeChanges = false;
                    radioContainer.setVisibility(View.VISIBLE);
                    ViewUtils.setVisible(filtersContainer, true);
                    leftAdTypeButton.setText(
                            getString(AdTypeLabels.filterLabelFor(adTypes.get(0), categoryId)));
                    rightAdTypeButton.setText(
                            getString(AdTypeLabels.filterLabelFor(adTypes.get(1), categoryId)));
                    if (initialAdType != null) {
                        // An initialAdType other than the first one checks the right button. No
                        // initialAdType defaults to the left one.
                        if (initialAdType == adTypes.get(0)) {
                            leftAdTypeButton.setChecked(true);
                        } else {
                            rightAdTypeButton.setChecked(true);
                        }
                    } else {
                        leftAdTypeButton.setChecked(true);
                    }
                } else if (adTypes.size() > 2) {
                    multiViewContainer.setVisibility(View.VISIBLE);
                    ViewUtils.setVisible(filtersContainer, true);
                    // Selects the option matching initialAdType, or the first option when none
                    // matches.
                    int selectedAdTypeIndex = 0;
                    for (int i = 0; i < adTypes.size(); i++) {
                        AdType adType = adTypes.get(i);
                        adTypeMultiView.addOption(adType.getKey(),
                                getString(AdTypeLabels.filterLabelFor(adType, categoryId)));
                        if (initialAdType != null && adType == initialAdType) {
                            selectedAdTypeIndex = i;
                        }
                    }
                    adTypeMultiView.setSelected(selectedAdTypeIndex);
                }
            } else {
                // Also cancels any pending fetch and drops the current items. Nulling
                // initialAdType makes a later category default to its first ad type.
                setLoading(false);
                ignoreAdTypeChanges = true;
                adTypeRadioGroup.clearCheck();
                adTypeMultiView.clearOptions();
                multiViewContainer.setVisibility(View.GONE);
                radioContainer.setVisibility(View.GONE);
                ViewUtils.setVisible(filtersContainer, false);
                initialAdType = null;
            }
        }
    };

    /**
     * The query travels as JSON under "extras", the same key used for the returned result.
     */
    public static Intent createIntent(Context context, SearchQuery searchParams) {
        Intent intent = new Intent(context, SearchFiltersActivity.class);
        intent.putExtra("extras", Json.toJson(searchParams));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("SearchFilters");
        setContentView(R.layout.activity_search_filter);
        setTitle(getString(R.string.filter_search_result));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close_white);

        searchParams = Json.fromJson(getIntent().getStringExtra("extras"), SearchQuery.class);
        filtersContainer = (LinearLayout) findViewById(R.id.category_filter_filters);

        chooseCategoryView = findViewById(R.id.filter_choose_category);
        chooseCategoryTextView = findViewById(R.id.filter_choose_category_text);

        ViewUtils.setVisible(filtersContainer, false);

        applyButton = findViewById(R.id.category_filter_apply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleAnalyticsTracker.sendTap("SearchFilters", "ApplyFilter");
                SnowplowTracker.trackTap("SearchFilters", "ApplyFilter");
                applyFilters();
                // applyFilters sets the result before finish, so the caller receives it.
                SearchFiltersActivity.this.finish();
            }
        });

        radioContainer = findViewById(R.id.category_filter_filter_radio_container);
        radioContainer.setVisibility(View.GONE);

        leftAdTypeButton = (RadioButton) radioContainer.findViewById(R.id.category_filter_ad_type_left);
        rightAdTypeButton = (RadioButton) radioContainer.findViewById(R.id.category_filter_ad_type_right);
        adTypeRadioGroup = (RadioGroup) radioContainer.findViewById(R.id.category_filter_ad_type_radio_group);
        adTypeRadioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // clearCheck reports id -1, which the id test also rejects.
                        if (!ignoreAdTypeChanges && (i == R.id.category_filter_ad_type_left
                                || i == R.id.category_filter_ad_type_right)) {
                            applyButton.setEnabled(false);
                            currentAdType =
                                    adTypes.get(i == R.id.category_filter_ad_type_left ? 0 : 1);
                            loadFilters();
                        }
                    }
                });

        multiViewContainer = findViewById(R.id.category_filter_filter_multiview_container);
        multiViewContainer.setVisibility(View.GONE);

        adTypeMultiView = (MultiView) multiViewContainer.findViewById(R.id.category_filter_ad_type);
        adTypeMultiView.setRequiredSelection(true);
        adTypeMultiView
                .setOnSelectionChangedListener(new MultiView.SelectionChangedListener() {
                    @Override
                    public void onSelectionChanged() {
                        // Apply is disabled while the filters for the new ad type load.
                        applyButton.setEnabled(false);
                        currentAdType = AdType.getAdType(adTypeMultiView.getSelectedKey());
                        loadFilters();
                    }
                });

        progressView = findViewById(R.id.category_filter_progress);
        progressView.setVisibility(View.GONE);

        if (StringUtils.isNotEmpty(searchParams.getKeyword())) {
            // The keyword string is decoded as a JSON array of saved request filters.
            requestFilters =
                    Arrays.asList(Json.fromJson(searchParams.getKeyword(), se.bratato.api.models.request.Filter[].class));
        }

        if (StringUtils.isNotEmpty(searchParams.getLocation())) {
            // The location string is decoded as a JSON array of filter descriptions, copied into a
            // mutable list.
            initialFilters =
                    new ArrayList<Filter>(Arrays.asList(Json.fromJson(searchParams.getLocation(), Filter[].class)));
        }

        if (searchParams.hasAdType()) {
            initialAdType = searchParams.getAdType();
        }

        sellerTypeMultiView = (MultiView) findViewById(R.id.search_filter_seller_type);
        sellerTypeMultiView.setRequiredSelection(true);

        // Options are added in enum order, so selectSellerType can select by ordinal.
        for (SellerType type : SellerType.values()) {
            sellerTypeMultiView.addOption(type.name(), getString(type.getTitleResId()));
        }

        selectSellerType(searchParams.isExpanded());

        galleryViewTitle = findViewById(R.id.search_filter_gallery_view_title);
        galleryViewMultiView = (MultiView) findViewById(R.id.search_filter_gallery_view_type);
        galleryViewMultiView.setRequiredSelection(true);
        galleryViewMultiView
                .setOnSelectionChangedListener(new MultiView.SelectionChangedListener() {
                    @Override
                    public void onSelectionChanged() {
                        GoogleAnalyticsTracker.sendTap("SearchFilters", "LayoutSelect");
                        SnowplowTracker.trackTap("SearchFilters", "LayoutSelect");
                        // Stores the chosen layout per category id. startMainActivity reads it
                        // back to preselect it.
                        CategoryPreferences.INSTANCE
                                .putCategory(Integer.toString(categoryId), galleryViewMultiView.getSelectedKey());
                    }
                });

        sortMultiView = (MultiView) findViewById(R.id.search_filter_sort_by);
        sortMultiView.setRequiredSelection(true);
        sortMultiView
                .setOnSelectionChangedListener(new MultiView.SelectionChangedListener() {
                    @Override
                    public void onSelectionChanged() {
                        GoogleAnalyticsTracker.sendTap("SearchFilters", "Sort");
                        SnowplowTracker.trackTap("SearchFilters", "Sort");
                    }
                });
        sortOptions = searchParams.getSortOptions();

        updateSortOptions(toSortOptions(sortOptions),
                GetSortOption.getGetSortOption(searchParams.getSortOption(), searchParams.getSortOrder()));

        chooseCategoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.sendTap("SearchFilters", "FilterCategory");
                SnowplowTracker.trackTap("SearchFilters", "FilterCategory");
                // Request code 111 is the one matched in onActivityResult.
                startActivityForResult(CategoryFilterActivity.createIntent(getHostActivity(),
                        new AdReference(searchParams.getCategoryId(), searchParams.getAdType(),
                                searchParams.getKeyword(), searchParams.isExpanded(), true, true)),
                        111);
            }
        });

        // 0 stands for no category. applyFilters maps it back to null.
        categoryId = searchParams.hasCategoryId() ? searchParams.getCategoryId() : 0;

        Category category = CategoryManager.INSTANCE.getCategory(categoryId);

        // currentAdType is still null here, so the TO_RENT and TO_BUY exclusions in
        // startMainActivity do not apply yet.
        startMainActivity(category);

        categoryIsFinal = category != null && category.isLeaf();
        ViewUtils.setVisibility(categoryIsFinal ? View.GONE : View.VISIBLE, chooseCategoryTextView, chooseCategoryView);

        onCategoryLoaded.call(categoryIsFinal);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {
            AdReference adReference = Json.fromJson(data.getStringExtra("extras"), AdReference.class);
            categoryId = adReference.getId();

            Category category = CategoryManager.INSTANCE.getCategory(categoryId);

            startMainActivity(category);

            categoryIsFinal = category != null && category.isLeaf();
            onCategoryLoaded.call(categoryIsFinal);

            // Only a leaf category hides the chooser row here. Otherwise its visibility is left as
            // it was.
            if (categoryIsFinal) {
                ViewUtils.setVisibility(View.GONE, chooseCategoryTextView, chooseCategoryView);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("SearchFilters");
        SnowplowTracker.trackPageView("SearchFilters");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
    }

    @Override
    protected void onCategoriesChanged(Category backCategory, Category allCategories) {
        super.onCategoriesChanged(backCategory, allCategories);
        // Rebuilds the screen from the same intent, so choices not yet applied are lost.
        recreate();
    }

    private void loadFilters() {
        // Reuse path: descriptions carried in the query are shown without a network call, together
        // with the query's own sort options.
        if (initialFilters != null && currentAdType != null && currentAdType.equals(searchParams.getSecondaryAdType())) {
            sortOptions = searchParams.getSortOptions();
            updateSortOptions(toSortOptions(sortOptions),
                    GetSortOption.getGetSortOption(searchParams.getSortOption(), searchParams.getSortOrder()));

            startMainActivity(CategoryManager.INSTANCE.getCategory(categoryId));

            serpFilters = initialFilters;
            onFiltersLoaded.call(serpFilters);
        } else {
            // setLoading(true) unsubscribes any earlier fetch before the new one starts, so a
            // response for a previous ad type is no longer delivered.
            setLoading(true);
            Query query = new Query();
            query.setCategory(categoryId);
            query.setType(currentAdType);

            // Fetches results for the category and ad type. The map step refreshes the sort
            // options and layout chooser from the response before onFiltersLoaded builds the
            // items.
            searchSubscription =
                    ApiWrapper.getSerp(query.asHttpQuery()).map(new Func1<GetSerp, List<Filter>>() {
                        @Override
                        public List<Filter> call(GetSerp getSerp) {
                            Serp serp = getSerp.getSerp();
                            sortOptions = serp.getSortOptions();
                            updateSortOptions(toSortOptions(sortOptions),
                                    GetSortOption.getGetSortOption(serp.getSortOption(), serp.getSortOrder()));

                            startMainActivity(CategoryManager.INSTANCE.getCategory(categoryId));

                            serpFilters = getSerp.getSerp().getFilters();

                            return serpFilters;
                        }
                    })
                    .subscribe(onFiltersLoaded, new ErrorHandler());
        }
    }

    /**
     * Shared reset used both before a fetch and when results arrive. It drops the items, cancels
     * the pending subscription and empties the container. Apply is enabled only when not loading.
     */
    private void setLoading(boolean isLoading) {
        filterItems.clear();

        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }

        filtersContainer.removeAllViews();

        if (isLoading) {
            progressView.setVisibility(View.VISIBLE);
            applyButton.setEnabled(false);
        } else {
            progressView.setVisibility(View.GONE);
            applyButton.setEnabled(true);
        }
    }

    private void applyFilters() {
        Integer categoryId = this.categoryId != 0 ? this.categoryId : null;
        List<se.bratato.api.models.request.Filter> selectedFilters = new ArrayList<>();

        for (FilterItem item : filterItems) {
            // Items returning null, such as an enum filter with nothing selected, are skipped.
            // getSelectedFilter runs twice for each kept item.
            if (item.getSelectedFilter() != null) {
                selectedFilters.add(item.getSelectedFilter());
            }
        }

        // The sort key resolves to both field and order. The layout is read from the chooser only
        // when it holds more than one option, else CLASSIC. Seller type MEMBER becomes true, the
        // reverse of selectSellerType. The chosen filters and shown descriptions become JSON
        // arrays, or null when empty.
        SearchQuery newQuery = new SearchQuery(sortOptions, GetSortOption.getGetSortOption(sortMultiView.getSelectedKey())
                .getSortOption(), GetSortOption.getGetSortOption(sortMultiView.getSelectedKey())
                .getOrder(), galleryViewMultiView.getCount() > 1 ? LayoutType.valueOf(galleryViewMultiView.getSelectedKey()
                .toUpperCase(Locale.ROOT)) : LayoutType.CLASSIC, sellerTypeMultiView.getSelectedKey().equals(SellerType.MEMBER.name()),
                categoryId, currentAdType, selectedFilters.isEmpty() ? null : Json.toJson(selectedFilters
                .toArray()), serpFilters != null && !serpFilters.isEmpty() ? Json.toJson(serpFilters.toArray()) : null,
                currentAdType);
        // An unchanged query returns RESULT_CANCELED with no data.
        if (!searchParams.equals(newQuery)) {
            Intent data = new Intent();
            data.putExtra("extras", Json.toJson(newQuery));
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    private void selectSellerType(boolean isExpanded) {
        // Relies on the options having been added in SellerType order.
        sellerTypeMultiView.setSelected(isExpanded ? SellerType.MEMBER.ordinal() : SellerType.ALL.ordinal());
    }

    /**
     * Rebuilds the result layout chooser. It is shown only when the category offers more than one
     * layout, data saving is off, and the ad type is neither TO_RENT nor TO_BUY.
     */
    private void startMainActivity(Category category) {
        galleryViewMultiView.clearOptions();

        if (category != null && category.getSerpLayouts().size() > 1 && !SettingsManager.INSTANCE.isDataSaving() && currentAdType != AdType.TO_RENT
                && currentAdType != AdType.TO_BUY) {
            for (String layout : category.getSerpLayouts()) {
                LayoutType layoutType = LayoutType.valueOf(layout.toUpperCase(Locale.ROOT));
                galleryViewMultiView.addOption(layoutType.getKey(), getString(layoutType.getLabelResourceId()));
            }

            // A saved per-category choice wins over the category default. Upper-casing in
            // Locale.ROOT keeps the enum lookup independent of the device locale.
            String chosenLayoutKey = CategoryPreferences.INSTANCE.getCategory(Integer.toString(category.getId()));
            LayoutType chosenLayoutType = chosenLayoutKey != null ? LayoutType.valueOf(chosenLayoutKey.toUpperCase(Locale.ROOT))
                    : LayoutType.valueOf(category.getDefaultSerpLayout().toUpperCase(Locale.ROOT));

            galleryViewMultiView.setSelectedFromKey(chosenLayoutType.getKey());
            ViewUtils.setVisibility(View.VISIBLE, galleryViewMultiView, galleryViewTitle);
        } else {
            ViewUtils.setVisibility(View.GONE, galleryViewMultiView, galleryViewTitle);
        }
    }

    private void updateSortOptions(List<GetSortOption> options, GetSortOption selected) {
        sortMultiView.clearOptions();

        for (GetSortOption option : options) {
            sortMultiView.addOption(option.getName(), getString(option.getLabelResourceId()));
        }
        // A null selection falls back to DATE_DESC.
        sortMultiView.setSelectedFromKey(selected != null ? selected.getName() : GetSortOption.DATE_DESC.getName());
    }

    private List<GetSortOption> toSortOptions(List<SortOption> sortOptions) {
        List<GetSortOption> getSortOptions = new ArrayList<>();

        // A null list yields only DATE_DESC. Otherwise the server's order is kept, each option
        // maps to every GetSortOption with an equal sort option, and unmatched options are
        // dropped.
        if (sortOptions == null) {
            getSortOptions.add(GetSortOption.DATE_DESC);
        } else {
            GetSortOption[] getSortOptionArray = GetSortOption.values();
            for (SortOption option : sortOptions) {
                for (GetSortOption getSortOption : getSortOptionArray) {
                    if (getSortOption.getSortOption().equals(option)) {
                        getSortOptions.add(getSortOption);
                    }
                }
            }
        }
        return getSortOptions;
    }
}
