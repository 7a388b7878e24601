/*
 * Runs a search screen with a text field in the toolbar and three sections below it: auto-complete
 * suggestions drawn from stored search history, up to three previous searches, and popular
 * searches loaded from an XML resource. It receives a Query as JSON in an intent extra and sends a
 * new Query back as JSON under the same key through setResult. Each edit to the field goes through
 * updateSuggestions, which fills the pre-inflated suggestion rows and then calls
 * updateSectionVisibility to decide which sections show. Tapping a row or pressing the keyboard's
 * search action sets the result and finishes the screen.
 */
package se.bratato.activity.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParserException;

import com.efritin.R;
import se.bratato.activity.BaseActivity;
import se.bratato.api.models.request.Query;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.history.SearchHistory;
import se.bratato.json.Json;
import se.bratato.text.TextTruncator;
import se.bratato.ui.UiUtils;
import se.bratato.ui.ViewUtils;
import se.bratato.ui.XmlResourceMaps;
import se.bratato.widget.ClearableEditText;
import com.analytics.screen.ScreenTracker;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class QuickSearchActivity extends BaseActivity {

    /**
     * The same key carries the JSON query in the launching intent and in the result intent, so the
     * caller reads the returned query back with this key.
     */
    private static final String EXTRA_QUERY = "extras";
    /**
     * Rows are inflated once per section using these counts, and later loops address those rows by
     * index up to the same counts; PREVIOUS_SEARCHES_ITEM_COUNT also caps the in-memory recent
     * list.
     */
    private static final int AUTO_COMPLETE_ITEM_COUNT = 5;
    private static final int PREVIOUS_SEARCHES_ITEM_COUNT = 3;

    /**
     * onCreate calls methods on the parsed query without a null check, so callers must pass a
     * non-null Query here.
     */
    public static Intent createIntent(Context context, Query query) {
        Intent intent = new Intent(context, QuickSearchActivity.class);
        intent.putExtra(EXTRA_QUERY, Json.toJson(query));
        return intent;
    }

    /**
     * Supplies the category kept for typed searches, plus the location, type, paying-member flag,
     * sort, order and filters copied into every result.
     */
    private Query initialQuery;

    private ClearableEditText searchField;
    private ViewGroup popularSearchesContainer;
    private ViewGroup previousSearchesContainer;
    private ViewGroup autoCompleteContainer;
    private View popularSearchesHeader;
    private View previousSearchesHeader;
    private View clearSearchButton;

    private SearchHistory searchHistory;
    private List<String> recentSearches;
    private List<String> suggestions;
    /**
     * Holds the trimmed text last handled by updateSuggestions, or null when the field is blank.
     * It starts as an empty string, which updateSectionVisibility treats like no typed text.
     */
    private String lastTypedText = "";
    /**
     * Stays null if the XML fails to load, which every check here treats the same as an empty map.
     */
    private Map<Integer, String> popularSearches;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenTracker.trackScreen("Search");

        setContentView(R.layout.activity_quick_search);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close_white);

        String passedQuery = getIntent().getStringExtra(EXTRA_QUERY);
        initialQuery = Json.fromJson(passedQuery, Query.class);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        View editText = toolbar.findViewById(R.id.edit_search);
        ViewUtils.setVisible(editText, true);
        searchField = (ClearableEditText) toolbar.findViewById(R.id.edit_search);
        ViewUtils.setVisible(searchField, true);

        // The TextWatcher is attached only further down, so setting this text fires no suggestion
        // lookup; lastTypedText stays empty and the previous-searches section can still show.
        final String initialText = initialQuery.getQuery() == null
                ? null
                : initialQuery.getQuery().trim();
        if (!StringUtils.isEmpty(initialText)) {
            searchField.setText(initialText);
            searchField.setSelection(initialText.length());
        }

        searchHistory = new SearchHistory(getContext());
        // addRecentSearch and clearRecentSearches change this list in place (add, remove, clear),
        // so it must be mutable.
        recentSearches = searchHistory.findSearches("", PREVIOUS_SEARCHES_ITEM_COUNT);

        // Also used by the auto-complete rows. A tapped row's text is recorded as a recent search
        // and returned as the query.
        final OnClickListener recentListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.sendTap("Search", "Previous");
                SnowplowTracker.trackTap("Search", "Previous");
                final String text = ((TextView) v).getText().toString();
                addRecentSearch(text);
                returnQuery(text);
                finish();
            }
        };

        // Reads the row's shown text, not its tag. The result clears the category, and the text is
        // not added to recent searches.
        final OnClickListener popularListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.sendTap("Search", "Popular");
                SnowplowTracker.trackTap("Search", "Popular");
                final String text = ((TextView) v).getText().toString();
                returnPopularQuery(text);
                finish();
            }
        };

        // On a load error the stack trace is printed and popularSearches stays null, so the else
        // branch below hides the popular section.
        try {
            popularSearches = XmlResourceMaps.builder()
                    .withIntegerKeys()
                    .toValueStage()
                    .withStringValues()
                    .load(getContext(), R.xml.popular_searches);
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }

        popularSearchesContainer =
                (ViewGroup) findViewById(R.id.popular_searches_container);
        previousSearchesContainer =
                (ViewGroup) findViewById(R.id.previous_searches_container);
        autoCompleteContainer = (ViewGroup) findViewById(R.id.auto_complete_container);
        popularSearchesHeader = findViewById(R.id.txt_popular_searches_header);
        previousSearchesHeader = findViewById(R.id.txt_previous_searches_header);

        // Build recent searches views
        for (int i = 0; i < PREVIOUS_SEARCHES_ITEM_COUNT; i++) {
            final View textView = getLayoutInflater().inflate(
                    R.layout.list_item_recent_searches,
                    previousSearchesContainer,
                    false);
            textView.setVisibility(GONE);
            textView.setOnClickListener(recentListener);
            previousSearchesContainer.addView(textView);
        }

        // Clears the stored recent searches.
        clearSearchButton = findViewById(R.id.clear_search);
        clearSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearRecentSearches();
            }
        });

        // Build auto complete views
        for (int i = 0; i < AUTO_COMPLETE_ITEM_COUNT; i++) {
            final View textView = getLayoutInflater().inflate(
                    R.layout.list_item_auto_complete,
                    autoCompleteContainer,
                    false);
            textView.setVisibility(GONE);
            textView.setOnClickListener(recentListener);
            autoCompleteContainer.addView(textView);
        }

        // One row is built per map entry, in the map's iteration order. These rows are never
        // rebuilt; later code only toggles their visibility.
        if (popularSearches != null && !popularSearches.isEmpty()) {
            // Build popular searches views
            for (final Map.Entry<Integer, String> popularSearch : popularSearches.entrySet()) {
                final TextView textView = (TextView) getLayoutInflater().inflate(
                        R.layout.list_item_popular_searches,
                        popularSearchesContainer,
                        false);
                textView.setText(TextTruncator.truncateUpper(popularSearch.getValue(), 0, 1));
                textView.setTag(popularSearch.getKey());
                textView.setOnClickListener(popularListener);
                popularSearchesContainer.addView(textView);
            }
        } else {
            popularSearchesHeader.setVisibility(GONE);
            popularSearchesContainer.setVisibility(GONE);
        }

        // Only the search action is consumed. Other actions return false and get default handling.
        // An empty field is not stored, but returnQuery still returns an empty query.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    final String searchText = searchField.getText().toString().trim();
                    hideKeyboard();
                    addRecentSearch(searchText);
                    returnQuery(searchText);
                    finish();
                    handled = true;
                }
                return handled;
            }
        });

        // Only afterTextChanged does work; it gets the full current text after every edit.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSuggestions(s.toString());
            }
        });

        // Shows the stored recent searches and sets the first section visibility. Since
        // suggestions is still null, this shows either previous or popular searches.
        refreshRecentSearchViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("Search");
        SnowplowTracker.trackPageView("Search");
    }

    /**
     * Blank input is ignored. The first case-insensitive match is removed, the trimmed text goes
     * to the front, and the list is capped. Example: ["a","B","c"] plus " b " becomes
     * ["b","a","c"]; ["a","b","c"] plus "d" becomes ["d","a","b","c"] and then ["d","a","b"].
     */
    private void addRecentSearch(final String recentSearch) {
        if (recentSearch == null || recentSearch.trim().length() == 0) {
            return;
        }

        final String trimmedSearch = recentSearch.trim();

        // Check for duplicates and remove them
        int index = -1;
        for (int i = 0; i < recentSearches.size(); i++) {
            if (trimmedSearch.equalsIgnoreCase(recentSearches.get(i))) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            recentSearches.remove(index);
        }

        // Add the string on the first place.
        recentSearches.add(0, trimmedSearch);

        // Maintain only the newest X elements.
        if (recentSearches.size() > PREVIOUS_SEARCHES_ITEM_COUNT) {
            // subList returns a view backed by the old list, and later add and remove calls go
            // through that view.
            recentSearches = recentSearches.subList(0, PREVIOUS_SEARCHES_ITEM_COUNT);
        }

        refreshRecentSearchViews();

        // Store the recent search string
        storeSearch(trimmedSearch);
    }

    /**
     * Rows keep their old text because the refresh loop has nothing to iterate. They disappear
     * only because the empty list makes updateSectionVisibility hide the whole previous-searches
     * container.
     */
    private void clearRecentSearches() {
        recentSearches.clear();
        searchHistory.clear();
        refreshRecentSearchViews();
    }

    /**
     * Only the first min(size, 3) rows are made visible and relabelled; rows beyond the list size
     * keep their previous state. The list only grows or stays the same size except on clear, which
     * hides the container.
     */
    private void refreshRecentSearchViews() {
        // Update text view
        for (int i = 0; i < Math.min(recentSearches.size(), PREVIOUS_SEARCHES_ITEM_COUNT); i++) {
            final TextView label = (TextView) previousSearchesContainer.getChildAt(i);
            label.setVisibility(VISIBLE);
            label.setText(recentSearches.get(i));
        }

        updateSectionVisibility();
    }

    /**
     * Trims and rejects blank text again before writing to the history, so the history never
     * receives blank entries from here.
     */
    private void storeSearch(final String searchText) {
        final String validSearch = searchText != null && !searchText.trim().isEmpty()
                ? searchText.trim()
                : null;
        if (validSearch != null) {
            searchHistory.addSearch(validSearch);
        }
    }

    /**
     * Non-empty suggestions show only the auto-complete section. Otherwise, previous searches show
     * when recents exist and the field is blank, and popular searches show in their place.
     * Example: the user types "car" and nothing matches, so the suggestions are empty,
     * lastTypedText is "car", and popular searches show. Popular views are never made visible when
     * the map is empty.
     */
    private void updateSectionVisibility() {
        if (suggestions != null && !suggestions.isEmpty()) {

            // 1. Auto complete section
            autoCompleteContainer.setVisibility(VISIBLE);

            // 2. Popular searches and Previous searches sections

            final View[] previousSearchViews = new View[] {
                    previousSearchesContainer, previousSearchesHeader, clearSearchButton,
                    popularSearchesContainer, popularSearchesHeader
            };
            ViewUtils.setVisibility(GONE, previousSearchViews);
        } else {
            // 1. Auto complete section
            autoCompleteContainer.setVisibility(GONE);

            // 2. Popular searches and Previous searches sections
            if (recentSearches == null || recentSearches.isEmpty()
                    || (lastTypedText != null && lastTypedText.length() > 0)) {

                final View[] previousSearchViews = new View[] {
                        previousSearchesContainer, previousSearchesHeader, clearSearchButton
                };
                ViewUtils.setVisibility(GONE, previousSearchViews);

                if (popularSearches != null && !popularSearches.isEmpty()) {
                    final View[] popularSearchViews = new View[] {
                            popularSearchesHeader, popularSearchesContainer
                    };
                    ViewUtils.setVisibility(VISIBLE, popularSearchViews);
                }
            } else {
                final View[] previousSearchViews = new View[] {
                        previousSearchesContainer, previousSearchesHeader, clearSearchButton
                };
                ViewUtils.setVisibility(VISIBLE, previousSearchViews);

                final View[] popularSearchViews = new View[] {
                        popularSearchesHeader, popularSearchesContainer
                };
                ViewUtils.setVisibility(GONE, popularSearchViews);
            }
        }
    }

    /**
     * Always returns RESULT_OK with a null category, even if the text equals the initial query.
     */
    private void returnPopularQuery(String category) {
        final Query query = new Query();
        query.setQuery(category)
                .setCategory(null);
        setResultWithQuery(Activity.RESULT_OK, query);
        hideKeyboard();
    }

    /**
     * The comparison is exact and case-sensitive against the untrimmed initial text. An initial "
     * bike " shown as "bike" and submitted unchanged still gives RESULT_OK. An unchanged query
     * returns RESULT_CANCELED but still carries the data intent.
     */
    private void returnQuery(String searchText) {
        final Query query = new Query();
        query.setQuery(searchText).setCategory(initialQuery.getCategory());

        if (searchText != null && searchText.equals(initialQuery.getQuery())) {
            // Query text unchanged.
            setResultWithQuery(Activity.RESULT_CANCELED, query);
        } else {
            setResultWithQuery(Activity.RESULT_OK, query);
        }
        hideKeyboard();
    }

    /**
     * Text that trims to the same value returns early. For example, adding a trailing space to
     * "bike" changes nothing. Blank text sets suggestions to null, which hides every row.
     */
    private void updateSuggestions(String searchText) {
        final String validSearch = searchText != null && !searchText.trim().isEmpty()
                ? searchText.trim()
                : null;
        if (TextUtils.equals(validSearch, lastTypedText)) {
            return;
        }

        this.lastTypedText = validSearch;

        suggestions = lastTypedText == null
                ? null
                : searchHistory.findSearches(validSearch, AUTO_COMPLETE_ITEM_COUNT);

        // 1. Auto-complete section
        final int receivedSuggestionCount = suggestions != null
                ? suggestions.size()
                : 0;
        // Each of the fixed rows is either filled from a suggestion or hidden with its text
        // cleared, so rows from an earlier, longer result do not linger.
        for (int i = 0; i < AUTO_COMPLETE_ITEM_COUNT; i++) {
            final TextView label = (TextView) autoCompleteContainer.getChildAt(i);
            final boolean hasValue = i < receivedSuggestionCount;
            label.setVisibility(hasValue ? VISIBLE : GONE);
            label.setText(hasValue ? suggestions.get(i) : "");
        }

        // 2. Popular/Previous sections
        updateSectionVisibility();
    }

    /**
     * Only the field is null-checked; getHostActivity comes from BaseActivity.
     */
    private void hideKeyboard() {
        if (searchField != null) {
            UiUtils.hideKeyboardFromView(getHostActivity(), searchField);
        }
    }

    /**
     * The category line writes back the query's own value, so the category chosen by each caller
     * survives while the other fields are copied from the initial query. Callers call finish()
     * after this, and Android delivers the result that was set before finishing.
     */
    private void setResultWithQuery(int resultCode, Query query) {
        query.setLocation(initialQuery.getLocation())
                .setCategory(query.getCategory())
                .setType(initialQuery.getType())
                .setByPayingMember(initialQuery.getByPayingMember())
                .setSort(initialQuery.getSort())
                .setOrder(initialQuery.getOrder())
                .setFilters(initialQuery.getFilters());
        final Intent data = new Intent();
        data.putExtra(EXTRA_QUERY, Json.toJson(query));
        setResult(resultCode, data);
    }
}
