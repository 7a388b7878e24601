/*
 * Places a Buy Now order on an ad using the helpers of AdDetailScreenTest, and goes through the
 * phone check the backend asks for. Along the way it reads what the server received and the PIN it
 * issued. The notices helper reads the app's notice views from the shadow window manager and
 * closes each one, repeating until enough have shown. The sms helper builds a received-SMS
 * broadcast carrying the PIN, so the app's receiver can fill it in. The second order, from the
 * same phone, expects the confirmation straight away.
 */
package se.bratato.activity.addetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.bratato.activity.addetail.AdDetailScreenTest.dialog;
import static se.bratato.activity.addetail.AdDetailScreenTest.open;
import static se.bratato.activity.addetail.AdDetailScreenTest.order;
import static se.bratato.activity.addetail.AdDetailScreenTest.text;
import static se.bratato.activity.addetail.AdDetailScreenTest.until;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.WindowManager;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import se.bratato.Backend;

/**
 * A Buy Now order whose phone needs a PIN (202), the resend that comes too soon (412), a wrong PIN,
 * the SMS receiver filling in the right one, then an order from the checked phone (201). In a class of its own:
 * the notices' queue is the app's, kept for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDetailBuyNowTest {
    @Rule
    public Backend backend = new Backend();

    /** The messages of the next notices, shown one after another, each closed as a user does. */
    private static List<String> notices(final int count) throws Exception {
        final List<String> texts = new ArrayList<>();
        final WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The window's views are copied before the loop, because closing a notice can
                // change the window manager's list while it is being walked.
                for (View notice : new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())) {
                    if (notice.findViewById(R.id.notification_message) != null) {
                        texts.add(text(notice, R.id.notification_message));
                        notice.findViewById(R.id.notification_close).performClick();
                    }
                }
                // Returns true once at least count messages are gathered; texts keeps its entries
                // across repeated checks.
                return texts.size() >= count;
            }
        });
        return texts;
    }

    /** An SMS as the phone hands it to the receivers. */
    private static Intent sms(String text) {
        // The encoded message is copied one byte into a longer array, leaving a zero first byte.
        // It is sent with the 3gpp format as the pdus extra the receivers read.
        byte[] submit = SmsMessage.getSubmitPdu(null, "+46700000009", text, false).encodedMessage;
        byte[] pdu = new byte[submit.length + 1];
        System.arraycopy(submit, 0, pdu, 1, submit.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
    }

    @Test
    public void orderWithPinCheck() throws Exception {
        // READ_SMS is granted so the app's SMS receiver acts on the broadcast sent later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_SMS");
        AdDetailActivity activity = open("1003");
        order(activity, "Eve Buyer", "01712345678", "12 Park Road");
        View verify = dialog(activity, "verify_phone");
        // Until the PIN is checked, the order is stored on the server as awaiting verification.
        assertEquals("awaiting_verification", backend.server.received("offers").get(0).get("status").getAsString());
        String code = backend.server.phoneCode("01712345678");

        // An immediate resend is refused: the refusal is the second of two notices, and the server
        // keeps the same code.
        verify.findViewById(R.id.verify_phone_resend).performClick();
        assertEquals(activity.getString(R.string.enter_pin_code_error_pin_requested_too_soon), notices(2).get(1));
        assertEquals(code, backend.server.phoneCode("01712345678"));

        ((TextInputLayout) verify.findViewById(R.id.verify_phone_input_layout)).getEditText().setText("0000".equals(code) ? "1111" : "0000");
        // The entered code differs from the server's: 1111 when the code is 0000, otherwise 0000.
        verify.findViewById(R.id.verify_phone_verify).performClick();
        assertEquals(activity.getString(R.string.enter_pin_code_invalid_pin_try_again), notices(1).get(0));

        // The SMS with the real code lets the receiver fill it in and verify, which places the
        // order and opens the confirmation.
        activity.sendBroadcast(sms("Your Market code is " + code));
        View confirmation = dialog(activity, "buy_now_confirmation");
        assertEquals("placed", backend.server.received("offers").get(0).get("status").getAsString());
        assertEquals("Eve Buyer", text(confirmation, R.id.buy_now_confirmation_user_name));

        // The phone is now known: the next order needs no PIN.
        activity = open("1003");
        order(activity, "Eve Buyer", "01712345678", "12 Park Road");
        assertNotNull(dialog(activity, "buy_now_confirmation"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("verify_phone"));
        assertEquals("placed", backend.server.received("offers").get(1).get("status").getAsString());
    }

}
