/*
 * Feeds raw SMS broadcasts to the app and checks which of them fill the PIN field of the
 * phone-verification screen. Each message is packed by hand into the byte layout that the
 * platform's SMS intent carries, so the app's receiver decodes it as it would one from the
 * network. The cases are a message sent before the screen exists, one without the app's name, one
 * with a five-digit number, a matching one, and one arriving after the screen is paused.
 */
package se.bratato.receiver;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import com.efritin.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

import se.bratato.Backend;
import se.bratato.activity.postedit.VerifyPhonePINCodeActivity;

/** The code in an SMS that names the app reaches a PIN screen that listens, and nothing else does. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    @Rule
    public Backend backend = new Backend();

    /** Delivers an SMS as the system does: a 3GPP SMS-DELIVER PDU with a UCS-2 body. */
    private static void receiveSms(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String from = "4670000000";
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x91);
        for (int i = 0; i < from.length(); i += 2) {
            // Digits go in pairs, with the second in the high nibble: "46" becomes 6 << 4 | 4, the
            // byte 0x64. The loop needs an even digit count, which the ten digits here give.
            pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The length is in bytes, two per character: "Market code 4821" gives 32. Only the low
        // eight bits are written, so a body longer than 127 characters would not fit this byte.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        Backend.settle();
    }

    @Test
    public void codeOfAnSmsNamingTheAppFillsTheListeningPinScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        receiveSms("Market code 4821");
        ActivityController<VerifyPhonePINCodeActivity> controller = Robolectric.buildActivity(
                VerifyPhonePINCodeActivity.class, VerifyPhonePINCodeActivity.createIntent(app, "+46700000003")).setup();
        TextInputLayout pin = (TextInputLayout) controller.get().findViewById(R.id.verify_phone_input);
        receiveSms("Your code is 4821");
        receiveSms("Market: 48210 is not a code");
        // The message sent before the screen, the one without the app's name and the five-digit
        // one all left the field empty.
        assertEquals("", pin.getEditText().getText().toString());
        receiveSms("Your market code: 4821");
        assertEquals("4821", pin.getEditText().getText().toString());

        // A paused screen stops filling the field, even for a matching message.
        controller.pause();
        pin.getEditText().setText("");
        receiveSms("Market code 7777");
        assertEquals("", pin.getEditText().getText().toString());
    }
}
