/*
 * Drives DeepLinks.resolve with hand-built view intents and checks the action each one yields. It
 * then launches SplashActivity with links and follows the intents it starts into MainActivity, to
 * see which screen each link opens. The resolve helper subscribes, lets the Backend rule settle
 * pending work, and reads the one value it captured. The follow helper idles the main looper for a
 * second so the splash can hand off, then builds MainActivity from the intent Splash started. The
 * Backend rule provides the server that the category and filter lookups talk to.
 */
package se.bratato.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.bratato.Backend;
import se.bratato.activity.BuyNowActivity;
import se.bratato.activity.MembershipActivity;
import se.bratato.activity.SplashActivity;
import se.bratato.activity.main.MainActivity;
import se.bratato.category.CategoryManager;
import se.bratato.chat.ui.ConversationsFragment;

/** Links opened through the splash screen, and the rules that turn a link into an action. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {
    @Rule
    public Backend backend = new Backend();

    /**
     * Captures what the observable emits in a one-slot array, because the anonymous callback can
     * only write through an effectively final local. If nothing is emitted before settle returns,
     * the result stays null, and the tests use that for links that resolve to no action.
     */
    private static Action resolve(Intent intent) {
        final Action[] action = {null};
        DeepLinks.resolve(intent).subscribe(new rx.functions.Action1<Action>() {
            @Override
            public void call(Action resolved) {
                action[0] = resolved;
            }
        });
        // Without settling, work that resolution schedules would not have delivered its value yet,
        // and the slot would still read null.
        Backend.settle();
        return action[0];
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void linksResolveToActionsAndLoseTheirAdjustTracker() {
        // An intent with no data, a link with a non-web scheme, and a web path that is not an ad
        // all resolve to nothing.
        assertNull(resolve(new Intent()));
        assertNull(resolve(link("ftp://classifieds.example/en/ad/1001")));
        assertNull(resolve(link("https://classifieds.example/en/help")));
        assertEquals(DeepLinkType.POST_AD, resolve(link("marketapp://post-ad")).getType());
        assertEquals(DeepLinkType.MY_ADS, resolve(link("marketapp://my-ads")).getType());
        // A web ad link resolves to an AdDetailAction whose ad carries the number after ad/, here
        // 1001.
        assertEquals("1001", ((AdDetailAction) resolve(link("https://classifieds.example/en/ad/1001"))).getAd().getAd().getId());
        // The manifest hands the splash screen web links to an ad on both hosts the pattern takes.
        for (String web : new String[] {"https://classifieds.example/en/ad/1001", "http://www.classifieds.example/ad/1001"}) {
            // Queries the platform resolver, not DeepLinks: the intent filter must route to the
            // splash screen both the https host with a language segment and the http www host
            // without one.
            assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(link(web), 0).activityInfo.name);
        }

        // Query parameters map to typed fields: category=2 and location=5 become Integers, and
        // query stays a string.
        SerpTarget serp = (SerpTarget) resolve(link("marketapp://ads?category=2&location=5&query=volvo"));
        assertEquals(Integer.valueOf(2), serp.getCategoryId());
        assertEquals(Integer.valueOf(5), serp.getLocationId());
        assertEquals("volvo", serp.getQuery());
        // A category or location that is empty or not a number is left out of the search.
        serp = (SerpTarget) resolve(link("marketapp://ads?category=&location=x&query=volvo"));
        assertNull(serp.getCategoryId());
        assertNull(serp.getLocationId());
        assertEquals("volvo", serp.getQuery());

        // Filter keys are matched against the search's filters, for the category's first ad type when none is given.
        CategoryManager.INSTANCE.fetchCategories().subscribe();
        // The fetch must finish before filter keys can be matched against a category's filters, so
        // it is settled first.
        Backend.settle();
        String filters = ((SerpTarget) resolve(link("marketapp://ads?category=2&condition=used,broken&price=100,,usd"
                + "&year=2000,x&colour=red"))).getFilters();
        // Traced: condition keeps used and drops broken, and price 100,,usd keeps the currency
        // despite the empty middle part. Year keeps 2000 and drops x, and colour is not one of the
        // category's filters, so it is left out. The filter string is the assertion message, so a
        // failure shows it.
        assertTrue(filters, filters.contains("\"used\"") && !filters.contains("broken") && filters.contains("\"usd\"")
                && filters.contains("2000") && !filters.contains("colour"));

        // Resolving strips the tracker parameter from the intent's own data, whether it comes
        // first or last, and keeps the other parameters. The intent that is passed in is changed
        // in place.
        Intent tracked = link("marketapp://ads?adjust_tracker=abc1&category=2");
        assertEquals(Integer.valueOf(2), ((SerpTarget) resolve(tracked)).getCategoryId());
        assertEquals("marketapp://ads?category=2", tracked.getDataString());
        tracked = link("marketapp://ads?query=car&adjust_tracker=abc1");
        assertEquals("car", ((SerpTarget) resolve(tracked)).getQuery());
        assertEquals("marketapp://ads?query=car", tracked.getDataString());
    }

    /** Starts the splash screen with a link and follows it to the screen the link opens. */
    private Activity follow(String uri) {
        // setup runs create through resume so the splash starts its work. The one-second idle lets
        // its delayed hand-off run, and settle finishes the backend calls before the started
        // intent is read.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, link(uri)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.settle();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is built from the exact intent Splash started, so the link reaches it.
        // Settling afterwards lets it act on the link.
        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Backend.settle();
        return activity;
    }

    @Test
    public void membershipBuyNowChatAndUpdateLinksOpenTheirScreens() {
        // Membership and buy-now links make MainActivity start a further activity, and the tracker
        // parameter on the buy-now link does not stop it resolving.
        assertEquals(MembershipActivity.class.getName(),
                shadowOf(follow("marketapp://membership")).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BuyNowActivity.class.getName(),
                shadowOf(follow("marketapp://buy-now?adjust_tracker=x1")).getNextStartedActivity().getComponent().getClassName());
        // A chat link starts no new activity; it puts the conversations list in the main content
        // frame.
        MainActivity chat = (MainActivity) follow("marketapp://chat");
        assertTrue(chat.getSupportFragmentManager().findFragmentById(com.efritin.R.id.main_content_frame)
                instanceof ConversationsFragment);
        // The store intent that opens carries com.example.app, not the id in the incoming link, so
        // the link's id is not passed through.
        Intent store = shadowOf(follow("market://details?id=com.example.marketplace")).getNextStartedActivity();
        assertEquals("market://details?id=com.example.app", store.getDataString());
    }
}
