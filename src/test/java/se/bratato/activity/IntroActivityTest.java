/*
 * Exercises the intro shown on a first run: language choice, finding ads near a location fix, the
 * timeout on that search, the location settings and consent paths, closing, back, and posting an
 * ad after sign-in. setUp marks the stored version as current and runs the splash init observable
 * to completion, so the singletons hold reference data. It then grants fine location and keeps the
 * shadow location manager that the tests tune. Each test opens MainActivity with the intro flag
 * and starts the intro that Main launches. Every controller is recorded so tearDown can take the
 * screens down and reset the RxJava hooks and account state the tests changed.
 */
package se.bratato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import com.efritin.R;

import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.observers.TestSubscriber;
import rx.schedulers.TestScheduler;
import rx.Scheduler;

import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.activity.main.MainActivity;
import se.bratato.activity.main.MainTab;
import se.bratato.activity.postedit.PostEditAdActivity;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Holds every activity built through start, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * The MainActivity that opened the latest intro; the back test needs it to receive the intro's
     * result.
     */
    private MainActivity main;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // As on a second start: the version migrations would clear the reference data the singletons keep.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferencesName", 0).edit().putInt("versionKey", 104).apply();
        TestSubscriber<Void> init = new TestSubscriber<>();
        SplashActivity.createInitObservable().subscribe(init);
        // Completion may take several settle rounds, so settle repeats until one completion is
        // counted. The loop has no bound if init never completes.
        while (init.getCompletions() == 0) {
            Backend.settle();
        }
        // Granted by default so the tests reach location detection; the tests that walk the
        // request flow deny it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        // The singletons outlive the test: its screens stop listening to them.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        // Undoes the computation scheduler hook that the timeout test installs, so it does not
        // carry into later tests.
        RxJavaHooks.reset();
        AccountManager.INSTANCE.logout();
        AccountManager.INSTANCE.setSeenIntro(false);
        // The cast picks the overload that takes a location node, so null clears the stored
        // default location.
        AccountManager.INSTANCE.setDefaultLocation((se.bratato.locations.LocationTree.LocationNode) null);
    }

    /** Main on a first run, as Splash opens it; returns the intro it starts. */
    private IntroActivity openIntro() {
        // SETTINGS is the drawer item the splash asks for on a first run, and the true flag makes
        // Main launch the intro.
        main = start(MainActivity.class,
                MainActivity.createIntentWithIntro(RuntimeEnvironment.getApplication(), MainTab.SETTINGS, true));
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        return start(IntroActivity.class, intro);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static String findAdsLabel(Activity intro) {
        return ((TextView) intro.findViewById(R.id.intro_find_ads).findViewById(R.id.txt_text)).getText().toString();
    }

    private static void assertOpensMain(Activity intro) {
        // Runs the work posted to the main looper before the checks are made.
        ShadowLooper.idleMainLooper();
        assertTrue(intro.isFinishing());
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Each way of leaving the intro lands on the search results tab and marks the intro as
        // seen.
        assertEquals(MainTab.SERP.getViewId(), next.getIntExtra("extra_target_drawer_item", 0));
        assertTrue(AccountManager.INSTANCE.isSeenIntro());
    }

    @Test
    public void picksLanguageThenFindsAdsNearTheDetectedLocation() {
        IntroActivity intro = openIntro();
        ((ViewGroup) intro.findViewById(R.id.intro_locale_picker)).getChildAt(0).performClick();
        assertEquals("sv", SettingsManager.INSTANCE.getLocale().getLanguage());
        ShadowLooper.idleMainLooper();
        assertEquals("Hitta annonser nära mig", findAdsLabel(intro));
        SettingsManager.INSTANCE.setLanguage("en_US");
        ShadowLooper.idleMainLooper();
        assertEquals("Find ads near me", findAdsLabel(intro));

        // A GPS fix stamped with the current time is placed as the last known location, so
        // detection can answer at once.
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(9.05);
        fix.setLongitude(38.8);
        fix.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        // On a first install the permission is asked for, and the fix follows the grant.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        intro.findViewById(R.id.intro_find_ads).performClick();
        ShadowLooper.idleMainLooper();
        // The request the intro made is read back and answered by hand. The grant goes to the app
        // first, so the intro finds the permission when it checks again.
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertOpensMain(intro);
        // The fix's coordinates resolve to a named location, which is saved as the default.
        assertEquals("Central City", AccountManager.INSTANCE.getDefaultLocation().getTitle());
    }

    @Test
    public void findAdsGivesUpAfterFifteenSeconds() {
        // Every computation scheduler is replaced with one TestScheduler, so the wait runs on
        // virtual time that the test advances.
        final TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return clock;
            }
        });
        // GPS is enabled but this test sets no last known fix, so detection has nothing to return.
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        IntroActivity intro = openIntro();
        intro.findViewById(R.id.intro_find_ads).performClick();
        ShadowLooper.idleMainLooper();
        // At 14 seconds the intro is still waiting. One more second reaches 15, and it gives up
        // and opens Main with no default location.
        clock.advanceTimeBy(14, TimeUnit.SECONDS);
        assertFalse(intro.isFinishing());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertOpensMain(intro);
        assertNull(AccountManager.INSTANCE.getDefaultLocation());

        // Location turned on from the settings prompt: the wait starts again and gives up as well.
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        intro = openIntro();
        intro.findViewById(R.id.intro_find_ads).performClick();
        ShadowLooper.idleMainLooper();
        // With GPS off, the intro opens the location settings. The result is delivered after GPS
        // is enabled, as when the user turns it on there.
        Intent settings = shadowOf(intro).getNextStartedActivity();
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(intro).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // The virtual clock already stands at fifteen seconds from the first wait; another fifteen
        // seconds ends the second wait.
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        assertOpensMain(intro);
    }

    @Test
    public void locationOffAsksForSettingsAndNoGpsShowsConsentDialog() {
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        IntroActivity intro = openIntro();
        // The permission, asked for on a first install, is granted: the settings are asked for once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        intro.findViewById(R.id.intro_find_ads).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(intro).getNextStartedActivity();
        // After the grant, a disabled GPS provider sends the user to the location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertFalse(Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(shadowOf(intro).getNextStartedActivity().getAction()));
        // Cancelling out of settings still sends the intro on to Main.
        shadowOf(intro).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertOpensMain(intro);

        // Removing the provider, rather than disabling it, brings up the consent dialog instead of
        // a direct jump to settings.
        locations.removeProvider(android.location.LocationManager.GPS_PROVIDER);
        intro = openIntro();
        intro.findViewById(R.id.intro_find_ads).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) intro.getSupportFragmentManager()
                .findFragmentByTag("locationDetectionConsentDialog");
        assertNotNull(dialog);
        // The dialog's open-settings button leads to the same settings screen.
        dialog.getView().findViewById(R.id.location_detection_consent_open_settings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
    }

    @Test
    public void closeOpensMainAndBackLeavesTheApp() {
        IntroActivity intro = openIntro();
        View findAds = intro.findViewById(R.id.intro_find_ads);
        View label = findAds.findViewById(R.id.txt_text);
        // The label is centred vertically in the find-ads button, to within one pixel.
        assertEquals(findAds.getHeight() / 2f, (label.getTop() + label.getBottom()) / 2f, 1);
        intro.findViewById(R.id.intro_close).performClick();
        assertOpensMain(intro);

        intro = openIntro();
        // Back ends the intro with RESULT_FIRST_USER. Passing that code to the waiting
        // MainActivity, against the request it made, makes Main finish too, so the app is left.
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(intro).getResultCode());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(intro).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void postAdSignsInThenOpensPostAd() {
        IntroActivity intro = openIntro();
        // Posting needs an account, so the intro shows the sign-in dialog first.
        intro.findViewById(R.id.intro_post_ad).performClick();
        Backend.settle();
        DialogFragment dialog = (DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("sign_in_dialog");
        dialog.getDialog().findViewById(R.id.sign_in_login_button).performClick();
        ((EditText) dialog.getDialog().findViewById(R.id.sign_in_email)).setText("alice@example.com");
        ((TextInputLayout) dialog.getDialog().findViewById(R.id.sign_in_password_layout)).getEditText().setText("secret1");
        dialog.getDialog().findViewById(R.id.sign_in_sign_in_button).performClick();
        Backend.settle();
        // Once signed in, the intro finishes, and the MainActivity it starts goes on to start the
        // post-ad screen.
        assertTrue(AccountManager.INSTANCE.isLoggedIn());
        assertTrue(intro.isFinishing());
        Intent next = shadowOf(intro).getNextStartedActivity();
        MainActivity posting = start(MainActivity.class, next);
        assertEquals(PostEditAdActivity.class.getName(),
                shadowOf(posting).getNextStartedActivity().getComponent().getClassName());
    }
}
