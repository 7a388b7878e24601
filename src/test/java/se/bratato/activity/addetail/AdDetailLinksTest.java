/*
 * Follows deep links the way the system delivers them: a VIEW intent reaches SplashActivity, which
 * starts MainActivity, which starts the ad screen. Robolectric only records started intents, so
 * follow waits for each one, checks its target class and builds that activity from it. link chains
 * the two hops and then waits until the full ad has loaded. The delete test marks the app as
 * already run, creates a session, and follows a delete link. It then expects the screen to finish
 * with RESULT_OK and the ad to be gone from the search results.
 */
package se.bratato.activity.addetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static se.bratato.activity.addetail.AdDetailScreenTest.await;
import static se.bratato.activity.addetail.AdDetailScreenTest.dialog;
import static se.bratato.activity.addetail.AdDetailScreenTest.serp;
import static se.bratato.activity.addetail.AdDetailScreenTest.text;
import static se.bratato.activity.addetail.AdDetailScreenTest.until;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.efritin.R;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.bratato.Backend;
import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.activity.SplashActivity;
import se.bratato.activity.main.MainActivity;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.widget.fieldview.MultiViewFieldView;

/** Ad links and the delete link: a link to an ad, followed from Splash through Main, opens the ad's screen. */
@RunWith(RobolectricTestRunner.class)
public class AdDetailLinksTest {
    @Rule
    public Backend backend = new Backend();

    @After
    public void tearDown() {
        // Logs out the shared account singleton so the session from the delete test cannot reach
        // the other test.
        AccountManager.INSTANCE.logout();
    }

    /**
     * Advancing the main looper clock by one second first runs work posted with up to that delay.
     * The method then polls for the next started intent and fails at once if it targets another
     * class. Finally it builds and sets up the target activity from that same intent, extras
     * included.
     */
    private static <T extends Activity> T follow(final Activity from, Class<T> to) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        final Intent[] next = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                return (next[0] = shadowOf(from).getNextStartedActivity()) != null;
            }
        });
        assertEquals(to.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(to, next[0]).setup().get();
    }

    /** Opens the link as the system hands it to the launcher, and follows it to the ad's screen. */
    private static AdDetailActivity link(String uri) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Two hops, Splash to Main and Main to the ad screen; either one going elsewhere fails the
        // class check in follow.
        MainActivity main = follow(Robolectric.buildActivity(SplashActivity.class, view).setup().get(), MainActivity.class);
        final AdDetailActivity ad = follow(main, AdDetailActivity.class);
        // This is the same "see more" wait that open uses: the description offers it only once the
        // full ad has arrived.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ad.findViewById(R.id.ad_detail_see_more).getVisibility() == View.VISIBLE;
            }
        });
        return ad;
    }

    @Test
    public void webAndAppSchemeLinksOpenTheAd() throws Exception {
        // A web link carrying the id in its path and an app-scheme link carrying the id right
        // after the scheme must both reach the matching ad.
        AdDetailActivity activity = link("https://classifieds.example/ad/1002");
        assertEquals("Volvo V70 estate", text(activity.getWindow().getDecorView(), R.id.ad_detail_title));
        activity = link("marketapp://1001");
        assertEquals("Toyota Corolla 2012, low mileage", text(activity.getWindow().getDecorView(), R.id.ad_detail_title));
    }

    @Test
    public void deleteLinkAsksWhyAndDeletes() throws Exception {
        // The app has run before: no start-up migration signs the owner out.
        BratatoApplication.appContext.getSharedPreferences("preferencesName", 0).edit().putInt("versionKey", 104).apply();
        // The session is created directly before the link is followed, so the delete flow starts
        // signed in as the owner.
        await(AccountManager.INSTANCE.createSession("alice@example.com", "secret1"));
        final AdDetailActivity activity = link("marketapp://delete-ad/1002");
        View dialog = dialog(activity, "delete_ad_dialog");
        assertEquals("Volvo V70 estate", text(dialog, R.id.delete_title_description));
        ((MultiViewFieldView) dialog.findViewById(R.id.delete_multifield_reason)).getView().setSelectedFromRawValue("sold_here");
        dialog.findViewById(R.id.button_delete).performClick();
        // Deletion completes asynchronously, so the test waits for the screen to finish before
        // reading its result code.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Every remaining result is checked for the deleted id, so the assertion does not depend
        // on how many other ads the seed data holds.
        for (SimpleAd ad : serp()) {
            assertFalse(ad.getId().equals("1002"));
        }
    }
}
