/*
 * Walks every drawer entry of MainActivity and checks which fragment fills the content frame. It
 * also checks the chat toolbar action, a language switch while chat is shown, and how post ad
 * behaves signed out and signed in. pick opens the drawer, taps an entry and settles before
 * reading the frame, so each step starts from the screen the previous one left. The controller is
 * kept so tearDown can destroy the activity before logging out.
 */
package se.bratato.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.efritin.R;

import se.bratato.Backend;
import se.bratato.Crashes;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.activity.SplashActivity;
import se.bratato.activity.postedit.PostEditAdActivity;
import se.bratato.chat.ui.ConversationsFragment;
import se.bratato.moreinfo.MoreInfoFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Rule
    public Crashes crashes = new Crashes();

    /**
     * tearDown expects every test to have set this before it ends.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AccountManager.INSTANCE.logout();
    }

    /**
     * Opens the drawer from the left so its entries can be clicked, taps one, settles, and returns
     * whatever fragment the content frame then holds.
     */
    private Fragment pick(MainActivity main, int drawerViewId) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer);
        drawer.openDrawer(Gravity.LEFT);
        main.findViewById(drawerViewId).performClick();
        Backend.settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    @Test
    public void drawerOpensEveryTab() {
        // Runs the splash start-up work before MainActivity is built; the first screen must be the
        // search results.
        SplashActivity.createInitObservable().subscribe();
        Backend.settle();
        controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        MainActivity main = controller.get();
        Backend.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof SearchResultsFragment);

        assertTrue(pick(main, R.id.main_drawer_my_account) instanceof MyAccountFragment);
        assertTrue(pick(main, R.id.main_drawer_settings) instanceof SettingsFragment);
        assertTrue(pick(main, R.id.main_drawer_support) instanceof SupportFragment);
        assertTrue(pick(main, R.id.main_drawer_stay_safe) instanceof StaySafeFragment);
        assertTrue(pick(main, R.id.main_drawer_sell_fast) instanceof SellFastFragment);
        assertTrue(pick(main, R.id.main_drawer_more) instanceof MoreInfoFragment);
        assertTrue(pick(main, R.id.main_drawer_serp) instanceof SearchResultsFragment);
        // The chat action must be visible, and clicking it must replace the content with the
        // conversations list.
        assertTrue(main.getToolbar().getMenu().findItem(R.id.action_chat).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_chat);
        Backend.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ConversationsFragment);
        // A language change while chat is shown shows chat again.
        SettingsManager.INSTANCE.setLanguage("sv_SE");
        SettingsManager.INSTANCE.setLanguage("en_US");
        Backend.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ConversationsFragment);

        // Signed out, post ad and the login header ask to sign in; signed in, they open their screens.
        pick(main, R.id.main_drawer_post_ad);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("sign_in_dialog"));
        // After signing in, the same drawer entry starts the post-ad screen; the fragment pick
        // returns for it is not checked.
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        Backend.settle();
        pick(main, R.id.main_drawer_post_ad);
        assertEquals(PostEditAdActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pick(main, R.id.main_drawer_login) instanceof MyAccountFragment);
    }
}
