/*
 * Lets the user pick a category filter in one of two ways: drilling through a sliding stack of
 * categories, or typing into a search box that narrows a flat list of child categories. The
 * incoming filter arrives as JSON in the "extras" extra. It shapes how the stack is built and is
 * later compared with the pick to decide the activity result. Picking a leaf in the stack and
 * tapping a search hit both go through finishWithSelection and then finish. Typing swaps the stack
 * for the results list, and clearing the text swaps them back.
 */
package se.bratato.activity.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;
import se.bratato.activity.BaseActivity;
import se.bratato.activity.filter.autocomplete.CategoryAutocompleteAdapter;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.category.Category;
import se.bratato.category.CategoryManager;
import se.bratato.category.CategoryStackBuilder;
import se.bratato.json.Json;
import se.bratato.ads.query.AdReference;
import se.bratato.ui.UiUtils;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.slidingstack.SlidingStack;

/**
 * Opened through createIntent; the caller reads the picked reference back from the "extras" JSON
 * in the activity result.
 */
public class CategoryFilterActivity extends BaseActivity {

    private AdReference filter;
    private SlidingStack categoryStack;
    View categoryPanelTitle;
    View categoryPanel;
    private RecyclerView categoryRecyclerView;
    private CategoryAutocompleteAdapter categoryAdapter;
    /**
     * Read once when the activity is constructed. onCategoriesChanged relies on recreate() building
     * a new instance, which fetches a fresh list.
     */
    private final List<Category> allCategories = CategoryManager.INSTANCE.getAllChildCategories();
    /**
     * This same instance is handed to the adapter in onCreate and is only cleared and refilled in
     * place, never reassigned.
     */
    private final List<Category> filteredCategories = new ArrayList<Category>();

    /**
     * Serialises the filter to JSON under "extras", the key onCreate reads back; the result intent
     * uses the same key.
     */
    public static Intent createIntent(Context context, AdReference filter) {
        Intent intent = new Intent(context, CategoryFilterActivity.class);
        intent.putExtra("extras", Json.toJson(filter));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("Category");
        setContentView(R.layout.activity_category_filter);
        setTitle(getString(R.string.filter_by_category));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close_white);

        // Must run before the builder calls below, which all branch on this filter.
        filter = Json.fromJson(getIntent().getStringExtra("extras"), AdReference.class);
        categoryStack = (SlidingStack) findViewById(R.id.category_filter_sliding_stack);
        categoryPanelTitle = findViewById(R.id.search_category_panel_title);
        categoryPanel = findViewById(R.id.search_category_panel);
        CategoryStackBuilder stackBuilder = CategoryStackBuilder.of(CategoryManager.INSTANCE.getBackCategory());
        final EditText searchInput = (EditText) findViewById(R.id.search_l2_category);
        if (filter.isBumped()) {
            stackBuilder.withRoot();
        }
        // With a category already chosen, the stack opens on it, so the search title and panel
        // start hidden. Returning to id 0 or pressing back shows them again.
        if (filter.hasId()) {
            stackBuilder.withSelectedId(filter.getId());
            ViewUtils.setVisibility(View.GONE, categoryPanelTitle, categoryPanel);
        }
        if (!filter.isHighlighted()) {
            stackBuilder.withAllAdsHeader();
        }
        stackBuilder.apply(categoryStack);
        categoryStack.setOutsidePostAd(true);

        // Called as the user moves through the stack. A leaf ends the screen. A non-leaf is either
        // the root (id 0), where search is offered again, or a deeper level, where the keyboard
        // and search panel are hidden.
        categoryStack.setOnItemSelectedListener(new SlidingStack.OnItemSelectedListener() {
            @Override
            public void onLeafStateChanged(boolean isLeaf) {
                if (isLeaf) {
                    // A parent id of 0 marks a top-level category, so that tap is counted as
                    // CategoryL1 rather than CategorySelect.
                    if (CategoryManager.INSTANCE.getCategory(categoryStack.getSelectedId()).getParent().getId() == 0) {
                        GoogleAnalyticsTracker.sendTap("Category", "CategoryL1");

                        SnowplowTracker.trackTap("Category", "CategoryL1");
                    } else {
                        GoogleAnalyticsTracker.sendTap("Category", "CategorySelect");

                        SnowplowTracker.trackTap("Category", "CategorySelect");
                    }
                    // Id 0 is the root entry and is reported as null, meaning no category.
                    finishWithSelection(categoryStack.getSelectedId() == 0 ? null : categoryStack.getSelectedId());
                    finish();
                } else {
                    if (categoryStack.getSelectedId() == 0) {
                        GoogleAnalyticsTracker.sendTap("Category", "CategoryBack");

                        SnowplowTracker.trackTap("Category", "CategoryBack");

                        ViewUtils.setVisibility(View.VISIBLE, categoryPanelTitle, categoryPanel);
                        categoryPanelTitle.requestFocus();
                    } else {
                        GoogleAnalyticsTracker.sendTap("Category", "CategoryChoice");

                        SnowplowTracker.trackTap("Category", "CategoryChoice");

                        UiUtils.hideKeyboardFromView(getHostActivity(), searchInput);
                        ViewUtils.setVisibility(View.GONE, categoryPanelTitle, categoryPanel);
                    }
                }
            }
        });
        CategoryAutocompleteAdapter.OnCategoryClickListener onCategoryClickListener =
            new CategoryAutocompleteAdapter.OnCategoryClickListener() {
                @Override
                public void onItemClick(int id) {
                    finishWithSelection(id == 0 ? null : id);
                    finish();
                }
            };
        categoryRecyclerView = (RecyclerView) findViewById(R.id.category_filter_recycler_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        categoryRecyclerView.setLayoutManager(mLayoutManager);

        // Setup adapter
        categoryAdapter = new CategoryAutocompleteAdapter(getHostActivity(), filteredCategories, onCategoryClickListener);
        categoryRecyclerView.setAdapter(categoryAdapter);
        // Start of autocomplete code.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "car" hides the stack, shows the list and keeps every category
                // whose lowercased name contains "car", such as "Cars" and "Scarves". Deleting
                // back to empty leaves the list cleared and restores the stack.
                boolean searchInputIsNotEmpty = s.length() > 0;
                ViewUtils.setVisible(categoryStack, !searchInputIsNotEmpty);
                ViewUtils.setVisible(categoryRecyclerView, searchInputIsNotEmpty);
                filteredCategories.clear();

                if (searchInputIsNotEmpty) {
                    for (Category entry : allCategories) {
                        String categoryName = entry.getName();
                        if (categoryName.toLowerCase().contains(s.toString().toLowerCase())) {
                            filteredCategories.add(entry);
                        }
                    }
                }
                // The adapter gets the query along with the rebuilt list and is told the whole
                // data set changed, since the list was refilled from scratch.
                categoryAdapter.setQuery(s.toString());
                categoryAdapter.notifyDataSetChanged();
            }

        });
        // Only gaining focus is tracked, so each entry into the search box counts once.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GoogleAnalyticsTracker.sendTap("Category", "CategorySearch");

                    SnowplowTracker.trackTap("Category", "CategorySearch");
                }
            }
        });
        // End of autocomplete code.
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("Category");
        SnowplowTracker.trackPageView("Category");
    }

    @Override
    protected void onCategoriesChanged(Category backCategory, Category allCategories) {
        super.onCategoriesChanged(backCategory, allCategories);
        recreate();
    }

    /**
     * Builds the result from the chosen id alone, with null meaning no category. If it equals the
     * incoming filter, the caller gets RESULT_CANCELED with no data, so choosing the category that
     * was already active (say id 12 again) changes nothing. Otherwise RESULT_OK carries the new
     * reference as JSON under "extras".
     */
    private void finishWithSelection(Integer id) {
        AdReference result = new AdReference(id, null, null, false);
        if (!filter.equals(result)) {
            Intent intent = new Intent();
            intent.putExtra("extras", Json.toJson(result));
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * At the root (id 0), back closes the screen without setting a result here. Deeper in the
     * stack, it jumps straight to the root and shows the search panel again, rather than stepping
     * up one level.
     */
    @Override
    public void onBackPressed() {
        if (categoryStack.getSelectedId() == 0) {
            super.onBackPressed();
        } else {
            categoryStack.selectById(0);
            ViewUtils.setVisibility(View.VISIBLE, categoryPanelTitle, categoryPanel);
            categoryPanelTitle.requestFocus();
        }
    }
}
