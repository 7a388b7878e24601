/*
 * Launches SplashActivity and checks where it hands off. On a first run it opens Main with the
 * intro flag and the settings tab; once the intro is seen it opens Main on the search tab. If it
 * is destroyed before its delay it opens nothing, and the stored-version migrations keep or clear
 * the login. The package-private launch helper, also used from another test class, idles a second
 * and settles the backend. It then checks that the splash finished and started the expected class.
 * tearDown logs out and clears the seen-intro flag the tests set.
 */
package se.bratato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import se.bratato.Backend;
import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.activity.main.MainActivity;
import se.bratato.activity.main.MainTab;
import se.bratato.category.CategoryManager;
import se.bratato.locations.LocationManager;
import se.bratato.memberships.MembershipManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public Backend backend = new Backend();

    @After
    public void tearDown() {
        AccountManager.INSTANCE.logout();
        AccountManager.INSTANCE.setSeenIntro(false);
    }

    private static Intent launch() {
        return launch(MainActivity.class);
    }

    static Intent launch(Class<?> next) {
        // setup runs the full create-to-resume lifecycle; the one-second idle covers the splash
        // delay, and settle finishes its loading calls.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.settle();
        assertTrue(splash.isFinishing());
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(next.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void opensMainWithIntroOnFirstRunAndSearchResultsOnceSeen() {
        Intent first = launch();
        assertTrue(first.getBooleanExtra("extra_show_intro", false));
        assertEquals(MainTab.SETTINGS.getViewId(), first.getIntExtra("extra_target_drawer_item", 0));
        // The first run loaded locations, categories and memberships before leaving the splash.
        assertTrue(LocationManager.INSTANCE.isLoaded());
        assertTrue(CategoryManager.INSTANCE.hasCategories());
        assertTrue(MembershipManager.INSTANCE.hasMemberships());

        AccountManager.INSTANCE.setSeenIntro(true);
        Intent second = launch();
        assertFalse(second.getBooleanExtra("extra_show_intro", false));
        assertEquals(MainTab.SERP.getViewId(), second.getIntExtra("extra_target_drawer_item", 0));
    }

    @Test
    public void leavingDuringSplashOpensNothing() {
        // Only create runs before destroy, so the splash is gone before its delayed hand-off.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).create();
        left.destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.settle();
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void migrationsLogOutBelowVersion72Only() {
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        Backend.settle();
        assertTrue(AccountManager.INSTANCE.isLoggedIn());
        // A stored version of 72 keeps the session, and the stored version is raised to 104.
        BratatoApplication.appContext.getSharedPreferences("preferencesName", 0).edit().putInt("versionKey", 72).apply();
        launch();
        assertTrue(AccountManager.INSTANCE.isLoggedIn());
        assertEquals(104, BratatoApplication.appContext.getSharedPreferences("preferencesName", 0).getInt("versionKey", 0));

        // At 71, the stored version is low enough for the migrations to log out.
        BratatoApplication.appContext.getSharedPreferences("preferencesName", 0).edit().putInt("versionKey", 71).apply();
        launch();
        assertFalse(AccountManager.INSTANCE.isLoggedIn());
    }
}
