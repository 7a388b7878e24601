/*
 * Drives the seller contact flow of one ad under Robolectric. The contact button opens a dialog
 * with two rows: the first starts a chat, signing in first, and the second hands a phone number to
 * the dialer. Screen loading, dialog lookup, sign-in and polling come from the static helpers in
 * AdDetailScreenTest. A chat server is started and wired into both the backend rule and the
 * transport's base address before the screen opens, then stopped before the dial half.
 */
package se.bratato.activity.addetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.bratato.activity.addetail.AdDetailScreenTest.dialog;
import static se.bratato.activity.addetail.AdDetailScreenTest.open;
import static se.bratato.activity.addetail.AdDetailScreenTest.signIn;
import static se.bratato.activity.addetail.AdDetailScreenTest.until;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.calroto.transport.core.Transport;
import com.efritin.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.chat.ui.MessagesActivity;
import se.bratato.server.chat.ChatServer;

/**
 * Contact the seller by chat, signing in first, or by a number to the dialer. In a class of its own:
 * the chat's connection is the app's, kept for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDetailContactTest {
    /**
     * The rule serves the app's requests during the test; its server field is where the chat hook
     * is attached below.
     */
    @Rule
    public Backend backend = new Backend();

    @After
    public void tearDown() {
        // AccountManager.INSTANCE is a singleton that lives as long as the JVM, so a session left
        // open here would carry into the next test.
        AccountManager.INSTANCE.logout();
    }

    @Test
    public void contactSellerOpensChatAfterSignInOrDials() throws Exception {
        // The device must report telephony before the screen opens, because the second half
        // expects a dialer intent from the phone row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Started with 0 as its port; the address in use is read back through baseUrl below rather
        // than assumed.
        ChatServer chat = ChatServer.start(0);
        backend.server.setChatHook(chat);
        // BASE_URL is a static field, so this changes it for every later caller in the same JVM.
        Transport.BASE_URL = chat.baseUrl();
        final AdDetailActivity activity = open("1002");
        activity.findViewById(R.id.ad_detail_contact).performClick();
        ViewGroup rows = (ViewGroup) dialog(activity, "contact_seller_dialog").findViewById(R.id.dialog_contact_seller_container);
        // Row 0 is chat and row 1 is the phone number, as the two clicks below rely on.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).performClick();
        // While signed out, tapping chat must first show the sign-in dialog; waiting for it checks
        // that order before the session is created.
        dialog(activity, "sign_in_dialog");
        signIn("sales@citymotors.example", "secret2");
        final Intent[] started = new Intent[1];
        // The chat screen starts only after sign-in completes asynchronously, so the next started
        // intent is polled; the one-slot array lets the anonymous class hand it out.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        assertEquals(MessagesActivity.class.getName(), started[0].getComponent().getClassName());
        chat.stop();

        activity.findViewById(R.id.ad_detail_contact).performClick();
        rows = (ViewGroup) dialog(activity, "contact_seller_dialog").findViewById(R.id.dialog_contact_seller_container);
        rows.getChildAt(1).performClick();
        // The dial row starts its intent during the click itself, so no polling is needed here.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+46700000001", dial.getData().toString());
    }
}
