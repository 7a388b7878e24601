/*
 * Exercises the signed-in my-account tab and the screens it opens: paged own ads and state
 * counters, single-state ad lists, rejection explanations, deleting with a reason, and paged
 * favourites. It also covers the deep link that leads to the tab. Tests reach a screen by
 * clicking, then building the activity the click started with next, which also checks its class.
 * Lists are laid out through ads before rows are read or clicked, and pull fires a refresh
 * directly. rejectedAds keeps the dashboard and its for-result intent in fields, so a test can
 * later hand the subset screen's result back.
 */
package se.bratato.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.efritin.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.activity.AccountAdsSubsetActivity;
import se.bratato.activity.RejectionActivity;
import se.bratato.activity.SplashActivity;
import se.bratato.activity.addetail.AdDetailActivity;
import se.bratato.activity.postedit.PostEditAdActivity;
import se.bratato.ads.list.AdListAdapter;
import se.bratato.api.ApiWrapper;
import se.bratato.api.models.AdType;
import se.bratato.api.models.request.Account;
import se.bratato.api.models.request.Ad;
import se.bratato.api.models.request.CreateAccount;
import se.bratato.api.models.request.Login;
import se.bratato.api.models.request.PostAd;
import se.bratato.api.models.request.Profile;
import se.bratato.api.models.request.property.EnumProperty;
import se.bratato.api.models.request.property.MoneyProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.TitleProperty;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.shop.ShopDetailActivity;
import se.bratato.widget.MyAdsPanel;
import se.bratato.widget.fieldview.MultiViewFieldView;

/** The my-account tab, the lists of one ad state, a rejection, deleting, favourites. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountScreensTest {
    @Rule
    public Backend backend = new Backend();
    /**
     * The dashboard a test opened, kept for later assertions and for receiving a subset screen's
     * result.
     */
    private MainActivity main;
    /**
     * The for-result request the rejected panel started, needed to deliver the result back through
     * receiveResult.
     */
    private ShadowActivity.IntentForResult subsetIntent;

    @After
    public void tearDown() {
        AccountManager.INSTANCE.logout();
    }

    /**
     * Opens MainActivity straight on the my-account tab and settles, so either the dashboard or
     * the sign-in form is already shown.
     */
    private static MainActivity myAccountTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntentForItem(RuntimeEnvironment.getApplication(), MainTab.MY_ACCOUNT)).setup().get();
        Backend.settle();
        return main;
    }

    /**
     * Fills the sign-in form found inside the given view and submits it; click settles the
     * request.
     */
    private static void signIn(View form, String email, String password) {
        ((TextInputLayout) form.findViewById(R.id.sign_in_email_layout)).getEditText().setText(email);
        ((TextInputLayout) form.findViewById(R.id.sign_in_password_layout)).getEditText().setText(password);
        click(form.findViewById(R.id.sign_in_sign_in_button));
    }

    private static void click(View view) {
        view.performClick();
        Backend.settle();
    }

    /** The ads a list holds, after laying it out so that its rows exist. */
    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (SimpleAd ad : ads(list)) {
            ids.add(ad.getId());
        }
        return ids;
    }

    private static List<SimpleAd> ads(ListView list) {
        // Measures and lays the list out at exactly 720 by 5000 pixels, so it creates row views
        // that findViewById can then reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        ListAdapter adapter = list.getAdapter();
        // A list with header or footer rows wraps its adapter, so the ads are read from the
        // wrapped AdListAdapter.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return ((AdListAdapter<?>) adapter).getAds();
    }

    /**
     * Takes and removes the next started intent, checks that it targets type, then builds, sets up
     * and settles that activity.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Backend.settle();
        return activity;
    }

    /** Pull to refresh, as the layout's gesture ends. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
        // as a finished pull gesture would; the helper depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        Backend.settle();
    }

    @Test
    public void dashboardShowsSignInFormThenPagedAdsCountersShopStatisticsAndSubscriptions() {
        // With pages of two, the three published ads need one load-more tap: the list shows 2 ads,
        // then 3.
        backend.server.setPageSize(2);
        MainActivity main = myAccountTab();
        signIn(main.findViewById(R.id.main_content_frame), "alice@example.com", "secret1");
        ListView list = (ListView) main.findViewById(R.id.my_account_list);
        assertEquals(2, ids(list).size());
        click(list.findViewById(R.id.serp_load_more));
        assertEquals(3, ids(list).size());
        // This user has one rejected and one pending ad, no unconfirmed or awaiting-payment ads,
        // and no shop row.
        assertCount(main, R.id.my_account_panel_rejected, 1);
        assertCount(main, R.id.my_account_panel_pending, 1);
        assertEquals(View.GONE, main.findViewById(R.id.my_account_panel_unconfirmed).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.my_account_panel_pending_payment).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.my_account_shop).getVisibility());

        // Signing out returns the same frame to the sign-in form, so the shop account signs in
        // without rebuilding the activity.
        AccountManager.INSTANCE.logout();
        Backend.settle();
        signIn(main.findViewById(R.id.main_content_frame), "sales@citymotors.example", "secret2");
        assertEquals("Your shop: City Motors", text(main, R.id.my_account_shop));
        assertEquals("0 views of your ads this month", text(main, R.id.my_account_statistics_ad_views));
        // The assertion message carries the actual subscription text.
        assertTrue(text(main, R.id.my_account_subscriptions), text(main, R.id.my_account_subscriptions).contains(", until "));
        click(main.findViewById(R.id.my_account_shop));
        next(main, ShopDetailActivity.class);
    }

    private static void assertCount(Activity activity, int panelId, int count) {
        MyAdsPanel panel = (MyAdsPanel) activity.findViewById(panelId);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(count, panel.getCount());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs in as Alice (published 1002, 1003, 1005; rejected 1007; pending 1008) and opens her rejected ads. */
    private AccountAdsSubsetActivity rejectedAds() {
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        Backend.settle();
        main = myAccountTab();
        click(main.findViewById(R.id.my_account_panel_rejected));
        // Must run before next, which removes the intent; peeking leaves it in place and keeps it
        // for receiveResult.
        subsetIntent = shadowOf(main).peekNextStartedActivityForResult();
        return next(main, AccountAdsSubsetActivity.class);
    }

    @Test
    public void rejectedListShowsReasonsRefreshesAndHandsItsCountToTheDashboard() throws Exception {
        AccountAdsSubsetActivity subset = rejectedAds();
        ListView list = (ListView) subset.findViewById(R.id.subset_ads_list_view);
        assertEquals(List.of("1007"), ids(list));
        assertTrue(((TextView) list.findViewById(R.id.subset_rejection_reasons)).getText().length() > 0);

        // Rejecting the published ad 1002 on the server shows in the list only after a refresh.
        backend.server.review("1002", "offensive");
        pull((SwipeRefreshLayout) subset.findViewById(R.id.subset_ads_swipe_container));
        assertEquals(List.of("1002", "1007"), ids(list));
        // Finishes the subset screen and delivers its result intent to the dashboard under the
        // original request; the rejected counter must then show 2.
        subset.finish();
        shadowOf(main).receiveResult(subsetIntent.intent, Activity.RESULT_OK, shadowOf(subset).getResultIntent());
        assertCount(main, R.id.my_account_panel_rejected, 2);
    }

    @Test
    public void unconfirmedAdIsConfirmedFromItsListAndJoinsThePublishedAds() {
        // Creates a new account and fetches the post-ad form for category 7 and location 2 only
        // for its Version header. It then posts a used-phone ad, which the dashboard must show as
        // unconfirmed.
        AccountManager.INSTANCE.createAccount(new CreateAccount(new Account(new Profile("Dave Doe"),
                new Login("dave@example.com", "secret9")))).subscribe();
        final String[] version = new String[1];
        ApiWrapper.getPostAdForm(7, 2, AdType.FOR_SALE).subscribe(form -> version[0] = form.getHeader("Version"));
        Backend.settle();
        Ad ad = new Ad();
        ad.setType(AdType.FOR_SALE);
        ad.setCategory(7);
        ad.setLocation(2);
        ad.setProperties(Arrays.<Property>asList(new TitleProperty("title", "Old phone"), new EnumProperty("brand", "nokia"),
                new EnumProperty("condition", "used"), new MoneyProperty("price", 50.0, "usd", null, null)));
        AccountManager.INSTANCE.postAd(new PostAd(ad), version[0]).subscribe();
        Backend.settle();

        main = myAccountTab();
        // An unconfirmed ad stays out of the published list and counts only in the unconfirmed
        // panel.
        assertEquals(List.of(), ids((ListView) main.findViewById(R.id.my_account_list)));
        assertCount(main, R.id.my_account_panel_unconfirmed, 1);
        click(main.findViewById(R.id.my_account_panel_unconfirmed));
        AccountAdsSubsetActivity subset = next(main, AccountAdsSubsetActivity.class);
        ListView list = (ListView) subset.findViewById(R.id.subset_ads_list_view);
        assertEquals(1, ids(list).size());
        // Confirming removes the ad from the subset list, and the dashboard list, still open
        // beneath, gains it.
        click(list.findViewById(R.id.subset_confirm_edit));
        assertEquals(List.of(), ids(list));
        assertEquals(1, ids((ListView) main.findViewById(R.id.my_account_list)).size());
    }

    @Test
    public void rejectionExplainsReasonsThenEditsAndWithoutReasonsEditsAtOnce() {
        AccountAdsSubsetActivity subset = rejectedAds();
        // On a rejected row this button opens the rejection screen, whose panel must hold two
        // children.
        click(((ListView) subset.findViewById(R.id.subset_ads_list_view)).findViewById(R.id.subset_confirm_edit));
        RejectionActivity rejection = next(subset, RejectionActivity.class);
        assertEquals(2, ((ViewGroup) rejection.findViewById(R.id.activity_rejection_panel)).getChildCount());
        // Edit finishes the rejection screen and starts the editor with the ad's id in the ad_id
        // extra.
        click(rejection.findViewById(R.id.activity_rejection_edit));
        assertTrue(rejection.isFinishing());
        Intent edit = shadowOf(rejection).getNextStartedActivity();
        assertEquals(PostEditAdActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("1007", edit.getStringExtra("ad_id"));

        // Ad 1002 is loaded while published, so it has no rejection reasons. Its rejection screen
        // finishes during setup and starts the editor at once, so no settle is needed before the
        // checks.
        final SimpleAd[] unexplained = new SimpleAd[1];
        ApiWrapper.getAd("1002", 0).subscribe(got -> unexplained[0] = got.getAd());
        Backend.settle();
        RejectionActivity direct = Robolectric.buildActivity(RejectionActivity.class,
                RejectionActivity.createIntent(RuntimeEnvironment.getApplication(), unexplained[0])).setup().get();
        assertTrue(direct.isFinishing());
        assertEquals("1002", shadowOf(direct).getNextStartedActivity().getStringExtra("ad_id"));
    }

    @Test
    public void deleteNeedsAReasonThenTheAdLeavesTheList() throws Exception {
        AccountAdsSubsetActivity subset = rejectedAds();
        ListView list = (ListView) subset.findViewById(R.id.subset_ads_list_view);
        // Called only to lay the list out, so the row's delete button exists.
        ids(list);
        click(list.findViewById(R.id.subset_delete));
        View dialog = ((DialogFragment) subset.getSupportFragmentManager().findFragmentByTag("delete_ad_dialog")).getView();
        // Deleting without a chosen reason must leave the ad in the list.
        click(dialog.findViewById(R.id.button_delete));
        assertEquals(List.of("1007"), ids(list));
        ((MultiViewFieldView) dialog.findViewById(R.id.delete_multifield_reason)).getView().setSelectedFromKey("sold_elsewhere");
        click(dialog.findViewById(R.id.button_delete));
        assertEquals(List.of(), ids(list));
        pull((SwipeRefreshLayout) subset.findViewById(R.id.subset_ads_swipe_container));
        assertEquals(List.of(), ids(list));
    }

    @Test
    public void favoritesArePagedFollowChangesAndOpenTheirDetail() {
        // With one ad per page, three favourites take two load-more taps.
        backend.server.setPageSize(1);
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        Backend.settle();
        for (String id : new String[] {"1001", "1004", "1006"}) {
            // Each favourite is added inside the getAd callback and settled before the next id is
            // handled.
            ApiWrapper.getAd(id, 0).subscribe(got -> AccountManager.INSTANCE.addFavorite(got.getAd()).subscribe());
            Backend.settle();
        }
        MainActivity main = myAccountTab();
        click(main.findViewById(R.id.my_account_favorites));
        FavoriteAdsActivity favorites = next(main, FavoriteAdsActivity.class);
        ListView list = (ListView) favorites.findViewById(R.id.swipe_list_view);
        assertEquals(1, ids(list).size());
        click(list.findViewById(R.id.serp_load_more));
        assertEquals(2, ids(list).size());
        click(list.findViewById(R.id.serp_load_more));
        assertEquals(List.of("1001", "1004", "1006"), ids(list));

        // Removing 1004 while the favourites screen is open reloads the list from its first page,
        // showing only 1001; one more page then yields 1006.
        ApiWrapper.getAd("1004", 0).subscribe(got -> AccountManager.INSTANCE.removeFavorite(got.getAd()).subscribe());
        Backend.settle();
        assertEquals(List.of("1001"), ids(list));
        click(list.findViewById(R.id.serp_load_more));
        assertEquals(List.of("1001", "1006"), ids(list));
        // Position 2 must open the ad at adapter index 1, so one row precedes the ads; the detail
        // title must match that ad.
        list.performItemClick(null, 2, 0);
        AdDetailActivity detail = next(favorites, AdDetailActivity.class);
        assertEquals(ads(list).get(1).getTitle(), text(detail, R.id.ad_detail_title));
    }

    @Test
    public void myAdsLinkOpensTheMyAccountTab() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("marketapp://my-ads"))).setup().get();
        // Advances the main looper clock by one second and runs what is due, then settles, before
        // reading the activity the splash screen started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.settle();
        MainActivity main = next(splash, MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof MyAccountFragment);
    }
}
