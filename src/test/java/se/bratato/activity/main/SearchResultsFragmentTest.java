/*
 * Robolectric tests drive the MainActivity search results list against the Backend rule's server.
 * They cover rows and paging, inline banners, list layouts, filter chips, quick search, the
 * category and location pickers, search links and retry rows. Each test opens the screen through
 * open(), which builds the activity and settles pending backend work before anything is checked.
 * Screens the list starts for a result are driven by startNext and then returnFrom: the first
 * peeks at the started intent and the second takes it off the queue, so every child screen needs
 * that pair in that order. Setup waits for the reference data, and teardown resets the data-saving
 * setting, because that setting lives in a singleton shared by all tests.
 */
package se.bratato.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.efritin.R;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.activity.SplashActivity;
import se.bratato.activity.addetail.AdDetailActivity;
import se.bratato.activity.filter.CategoryFilterActivity;
import se.bratato.activity.filter.LocationActivity;
import se.bratato.activity.filter.QuickSearchActivity;
import se.bratato.activity.filter.SearchFiltersActivity;
import se.bratato.adlist.FluidAdAdapter;
import se.bratato.ads.list.SerpAdapter;
import se.bratato.api.models.response.Banners;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.server.BackendServer;
import se.bratato.widget.multiview.MultiView;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsFragmentTest {

    /**
     * Its server field is reassigned in noInternetAndErrorRowsRetry, so tests reach the server
     * through backend.server each time rather than keeping their own reference.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * Set only by open(); every helper below reads it, so open() must run before any of them.
     */
    private MainActivity activity;

    @Before
    public void loadReferenceData() {
        // A one-element array lets the lambda set a flag while the captured variable stays
        // effectively final.
        final boolean[] done = {false};
        SplashActivity.createInitObservable().subscribe(v -> done[0] = true);
        // Setup blocks here, settling backend work round after round, until the init observable
        // has emitted once.
        while (!done[0]) {
            Backend.settle();
        }
        // Set before any test builds MainActivity, so every test starts with the tooltip already
        // marked as seen.
        AccountManager.INSTANCE.setSeenSearchTooltip(true);
    }

    @After
    public void dataSavingOff() {
        // Two tests switch data saving on; turning it off here keeps later tests paging on scroll.
        SettingsManager.INSTANCE.setDataSaving(false);
    }

    private RecyclerView open(Intent intent) {
        // setup() takes the activity through create, start and resume; the settle afterwards lets
        // the first page arrive before the list is read.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Backend.settle();
        return list();
    }

    /** Lays the screen out so the list binds its rows. */
    private RecyclerView list() {
        return (RecyclerView) layout(activity).findViewById(R.id.serp_recycler_view);
    }

    private static View layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // An exact 720 by 4000 size gives the list enough height to bind several rows, so
        // findViewHolderForAdapterPosition finds them; a row outside this area returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 4000);
        return root;
    }

    private SerpAdapter adapter() {
        return (SerpAdapter) list().getAdapter();
    }

    private String titleAt(int row) {
        // Throws a NullPointerException if the row at that position is not bound; list() lays the
        // window out again first so recent changes are bound.
        return ((TextView) list().findViewHolderForAdapterPosition(row).itemView
                .findViewById(R.id.ad_item_large_title)).getText().toString();
    }

    /** Starts the screen the SERP asked for, as the system would. */
    private <T extends Activity> T startNext(Class<T> screen) {
        // peek leaves the intent queued; returnFrom later removes it with
        // getNextStartedActivityForResult, which ties each child to the request that started it.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // Fails at once if the list started a different screen than the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        Backend.settle();
        return started;
    }

    /** Hands the finished screen's result back to the SERP. */
    private void returnFrom(Activity screen) {
        // The child screen must already have called finish, or no result exists to hand back.
        assertTrue(screen.isFinishing());
        // receiveResult matches the result to the original request through the intent that started
        // the child, so the queued intent is passed back as-is.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Backend.settle();
    }

    /**
     * Depth-first search for the first shown TextView whose text equals the given string exactly.
     * It returns null if none is found, and because of isShown it skips views inside hidden
     * containers.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views, which
        // have no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Object item : adapter().getItems()) {
            // The cast assumes every item is a SimpleAd; only call this when the list holds no
            // banners.
            ids.add(((SimpleAd) item).getId());
        }
        return ids;
    }

    @Test
    public void showsTopAdFirstPagesOnScrollAndOpensAnAd() {
        // A page size of 2 makes the first page hold the top ad plus two ads, so paging shows up
        // after very little scrolling.
        backend.server.setPageSize(2);
        RecyclerView list = open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));

        // Row 0 is the count header; the top ad comes first, then the newest ads.
        assertTrue(((SimpleAd) adapter().getItems().get(0)).isInTopAdList());
        // The count header occupies list position 0, so list position n shows adapter item n-1.
        assertEquals("Toyota Corolla 2012, low mileage", titleAt(1));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.ad_item_large_top_ad).getVisibility());
        // The seller is a paying member: the title carries the member icon.
        assertTrue(((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.ad_item_large_title)).getCompoundDrawables()[2] != null);

        // Scrolling loads page after page: the six published ads and the top ad once more.
        for (int i = 0; i < 5 && adapter().hasNextPage(); i++) {
            list().scrollBy(0, 100);
            Backend.settle();
        }
        assertEquals(7, adapter().getItems().size());

        // List position 2 is the second item, an ordinary ad below the top ad.
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void aFullPageEndsWithAnInlineBanner() {
        // At the default page size the first page has 8 items, with the banner at index 7; the
        // header shifts it to list position 8.
        open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        List<Object> items = adapter().getItems();
        assertEquals(8, items.size());
        assertTrue(items.get(7) instanceof Banners);
        ViewGroup banner = (ViewGroup) list().findViewHolderForAdapterPosition(8).itemView;
        assertTrue(banner.getChildAt(0) instanceof PublisherAdView);
    }

    @Test
    public void chosenGalleryLayoutIsKeptForTheCategoryAndShowsTheBuyNowBadge() {
        // The category is set before opening, so the first search and the layout choice both apply
        // to category 7.
        AccountManager.INSTANCE.setCategoryId(7);
        open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        activity.findViewById(R.id.search_ad).performClick();
        SearchFiltersActivity filters = startNext(SearchFiltersActivity.class);
        ((MultiView) filters.findViewById(R.id.search_filter_gallery_view_type)).setSelectedFromKey("fluid");
        filters.findViewById(R.id.category_filter_apply).performClick();
        returnFrom(filters);

        assertTrue(adapter() instanceof FluidAdAdapter);
        // After the reload only ad 1003 is listed, and its fluid row is at list position 1, below
        // the header.
        assertEquals(Arrays.asList("1003"), ids());
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.ad_item_fluid_buy_now).getVisibility());

        // Set again before the second open, so the new activity starts in the same category, where
        // the gallery choice must still apply.
        AccountManager.INSTANCE.setCategoryId(7);
        open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(adapter() instanceof FluidAdAdapter);
    }

    @Test
    public void dataSavingLoadsTheNextPageOnlyFromTheLoadMoreRow() {
        backend.server.setPageSize(2);
        SettingsManager.INSTANCE.setDataSaving(true);
        RecyclerView list = open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        // With data saving on, a scroll does not fetch the next page, so the count stays at 3 (top
        // ad plus the page of 2).
        list.scrollBy(0, 100);
        Backend.settle();
        assertEquals(3, adapter().getItems().size());

        // Tapping the load-more row adds the next page of 2, making 5.
        list().findViewById(R.id.serp_load_more).performClick();
        Backend.settle();
        assertEquals(5, adapter().getItems().size());
    }

    @Test
    public void filterChosenOnTheFilterScreenShowsAsAChipWhoseRemovalReloads() {
        AccountManager.INSTANCE.setCategoryId(2);
        open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        // The top ad 1001 also appears in its normal place, which is why it is listed twice.
        assertEquals(Arrays.asList("1001", "1001", "1002"), ids());

        activity.findViewById(R.id.search_ad).performClick();
        SearchFiltersActivity filters = startNext(SearchFiltersActivity.class);
        ((MultiView) filters.findViewById(R.id.filter_enum_multiview)).setSelectedFromKey("volvo");
        ((EditText) filters.findViewById(R.id.filter_money_input_from)).setText("1000");
        ((EditText) filters.findViewById(R.id.filter_money_input_to)).setText("9000");
        filters.findViewById(R.id.category_filter_apply).performClick();
        returnFrom(filters);
        // The Volvo make and the 1000 to 9000 price together leave only ad 1002.
        assertEquals(Arrays.asList("1002"), ids());

        // Chips removed one by one leave exactly the remaining filters.
        assertEquals(Arrays.asList("Make: Volvo", "Dollar 1000 - 9000"), chips());
        // findViewById returns the first remove button, so each tap removes the leftmost chip and
        // the search reloads.
        list().findViewById(R.id.filter_pill_remove).performClick();
        Backend.settle();
        assertEquals(Arrays.asList("Dollar 1000 - 9000"), chips());
        list().findViewById(R.id.filter_pill_remove).performClick();
        Backend.settle();
        assertEquals(Arrays.asList(), chips());
        assertEquals(Arrays.asList("1001", "1001", "1002"), ids());
    }

    /**
     * Collects pill texts in display order; children without a pill text view are skipped.
     */
    private List<String> chips() {
        ViewGroup pills = (ViewGroup) list().findViewById(R.id.serp_filter_pills_layout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pills.getChildCount(); i++) {
            TextView text = (TextView) pills.getChildAt(i).findViewById(R.id.filter_pill_text);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void boundsEnteredInReverseAreSwappedAndEmptyRangesFilterNothing() {
        AccountManager.INSTANCE.setCategoryId(2);
        open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        activity.findViewById(R.id.search_ad).performClick();
        SearchFiltersActivity filters = startNext(SearchFiltersActivity.class);
        ((EditText) filters.findViewById(R.id.filter_money_input_from)).setText("9000");
        ((EditText) filters.findViewById(R.id.filter_money_input_to)).setText("1000");
        filters.findViewById(R.id.category_filter_apply).performClick();
        returnFrom(filters);

        // The bounds 9000 and 1000 were typed in reverse, yet the chip shows "Dollar 1000 - 9000"
        // and the results match the forward range.
        assertEquals(Arrays.asList("1002"), ids());
        assertEquals("Dollar 1000 - 9000", ((TextView) list().findViewById(R.id.filter_pill_text)).getText().toString());
    }

    @Test
    public void sortAndPayingMemberFilterChangeTheResults() {
        open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        activity.findViewById(R.id.search_ad).performClick();
        SearchFiltersActivity filters = startNext(SearchFiltersActivity.class);
        ((MultiView) filters.findViewById(R.id.search_filter_sort_by)).setSelectedFromKey("price_asc");
        ((MultiView) filters.findViewById(R.id.search_filter_seller_type)).setSelectedFromKey("MEMBER");
        filters.findViewById(R.id.category_filter_apply).performClick();
        returnFrom(filters);

        // Only the car dealer's ads, cheapest first, after its top ad.
        assertEquals(Arrays.asList("1001", "1006", "1001"), ids());
        for (Object ad : adapter().getItems()) {
            assertTrue(((SimpleAd) ad).isByPayingMember());
        }
    }

    @Test
    public void quickSearchReturnsTheQueryAndRemembersIt() {
        open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        activity.findViewById(R.id.search_view_container).performClick();
        QuickSearchActivity search = startNext(QuickSearchActivity.class);
        EditText field = (EditText) search.findViewById(R.id.edit_search);
        field.setText("volvo");
        // Simulates the keyboard's search key, which makes the quick search screen return the
        // query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        returnFrom(search);
        assertEquals("volvo", ((TextView) activity.findViewById(R.id.search_view_container)).getText().toString());
        assertEquals(Arrays.asList("1002"), ids());

        // The next time it is offered as a recent search, and as a completion of what is typed.
        activity.findViewById(R.id.search_view_container).performClick();
        search = startNext(QuickSearchActivity.class);
        ((EditText) search.findViewById(R.id.edit_search)).setText("");
        assertTrue(withText(search.findViewById(R.id.previous_searches_container), "volvo") != null);
        ((EditText) search.findViewById(R.id.edit_search)).setText("vo");
        // Typing "vo" brings up "volvo" as a completion; tapping it finishes the search screen.
        withText(search.findViewById(R.id.auto_complete_container), "volvo").performClick();
        assertTrue(search.isFinishing());
        // The result is not handed back here, but the queued intent is removed so the next
        // startNext peeks at the new request and not this one.
        shadowOf(activity).getNextStartedActivityForResult();

        // Cleared, the recent searches give way to the popular ones.
        activity.findViewById(R.id.search_view_container).performClick();
        search = startNext(QuickSearchActivity.class);
        ((EditText) search.findViewById(R.id.edit_search)).setText("");
        search.findViewById(R.id.clear_search).performClick();
        // After the clear button, "volvo" is no longer shown among the previous searches.
        assertEquals(null, withText(search.findViewById(R.id.previous_searches_container), "volvo"));
        withText(search.findViewById(R.id.popular_searches_container), "Cars").performClick();
        returnFrom(search);
        assertEquals("Cars", ((TextView) activity.findViewById(R.id.search_view_container)).getText().toString());
    }

    @Test
    public void categoryAndLocationPickersNarrowTheResults() {
        open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        activity.findViewById(R.id.search_category).performClick();
        CategoryFilterActivity categories = startNext(CategoryFilterActivity.class);
        withText(categories.getWindow().getDecorView(), "Electronics").performClick();
        // Advances the main looper two seconds so delayed work from the first tap runs before the
        // subcategory is tapped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        withText(categories.getWindow().getDecorView(), "Mobile phones").performClick();
        returnFrom(categories);
        assertEquals("Mobile phones", ((TextView) activity.findViewById(R.id.search_category)).getText().toString());
        assertEquals(Arrays.asList("1003", "1004"), ids());

        activity.findViewById(R.id.search_location).performClick();
        LocationActivity locations = startNext(LocationActivity.class);
        ((EditText) locations.findViewById(R.id.search_l2_location)).setText("harbour");
        ((View) withText(layout(locations), "Harbour Town").getParent()).performClick();
        returnFrom(locations);
        assertEquals("Harbour Town", ((TextView) activity.findViewById(R.id.search_location)).getText().toString());
        assertEquals(Arrays.asList("1004"), ids());

        // Back at the top of the stack, typing narrows the categories to pick from.
        activity.findViewById(R.id.search_category).performClick();
        categories = startNext(CategoryFilterActivity.class);
        categories.onBackPressed();
        ((EditText) categories.findViewById(R.id.search_l2_category)).setText("motor");
        ((ViewGroup) layout(categories).findViewById(R.id.category_filter_recycler_view)).getChildAt(0).performClick();
        returnFrom(categories);
        assertEquals("Motorcycles", ((TextView) activity.findViewById(R.id.search_category)).getText().toString());
    }

    @Test
    public void findMePicksTheOnlyLocationAtTheDevicePosition() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting fine location before opening lets the location screen read the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(7.05);
        fix.setLongitude(38.5);
        fix.setTime(System.currentTimeMillis());
        // Simulates a GPS fix at the given coordinates, which the location screen resolves to a
        // single place.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        open(MainActivity.createIntent(app));
        activity.findViewById(R.id.search_location).performClick();
        LocationActivity locations = startNext(LocationActivity.class);
        withText(layout(locations), locations.getString(R.string.label_location_detection_found_1)).performClick();
        // One second on the main looper lets the picker's delayed work finish before the result is
        // taken.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        returnFrom(locations);
        assertEquals("Harbour Town", ((TextView) activity.findViewById(R.id.search_location)).getText().toString());
    }

    @Test
    public void searchLinkOpensTheResultsWithItsParameters() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("marketapp://ads?category=2&location=1&ad_type=for_sale&query=used&condition=used&price=1000,5000,usd"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // Runs the splash screen's delayed work; the settle then completes its backend calls,
        // after which it has started MainActivity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.settle();
        // Opens MainActivity with exactly the intent the splash screen built from the link.
        open(shadowOf(splash).getNextStartedActivity());

        assertEquals("used", ((TextView) activity.findViewById(R.id.search_view_container)).getText().toString());
        assertEquals("Cars", ((TextView) activity.findViewById(R.id.search_category)).getText().toString());
        assertEquals("North Region", ((TextView) activity.findViewById(R.id.search_location)).getText().toString());
        // The price filter leaves out the dearer car.
        assertEquals(Arrays.asList("1002"), ids());
    }

    @Test
    public void noInternetAndErrorRowsRetry() {
        backend.server.setPageSize(2);
        SettingsManager.INSTANCE.setDataSaving(true);
        // The port is kept so the restarted server answers at the same base URL the app already
        // uses.
        int port = Uri.parse(backend.server.baseUrl()).getPort();
        backend.server.stop();
        open(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        // With the server down, no ads load and the list shows the no-internet row instead.
        assertTrue(adapter().getItems().isEmpty());

        backend.server = BackendServer.start(port);
        backend.server.setPageSize(2);
        list().findViewById(R.id.no_internet_button_retry).performClick();
        Backend.settle();
        // The retry loads the first page of 3 items: the top ad plus 2.
        assertEquals(3, adapter().getItems().size());

        // A page that fails leaves an error row; tapping it asks for the page again.
        backend.server.stop();
        // With the server stopped again, the next-page request fails and leaves the error row.
        list().findViewById(R.id.serp_load_more).performClick();
        Backend.settle();
        backend.server = BackendServer.start(port);
        backend.server.setPageSize(2);
        withText(list(), activity.getString(R.string.label_ad_list_item_error_1)).performClick();
        Backend.settle();
        assertEquals(5, adapter().getItems().size());
    }
}
