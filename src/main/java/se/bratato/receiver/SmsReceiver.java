/*
 * Looks through incoming SMS messages for one that mentions the app name and emits the first
 * four-digit number found in it on codeSubject. Parsing happens only while something is
 * subscribed.
 */
package se.bratato.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.efritin.R;

import rx.subjects.PublishSubject;

import se.bratato.resources.StringResources;

public class SmsReceiver extends BroadcastReceiver {

    public static final PublishSubject<String> codeSubject = PublishSubject.create();

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no subscriber the broadcast is ignored, so codes arriving then are lost rather than
        // buffered.
        if (!codeSubject.hasObservers()) {
            return;
        }

        Bundle bundle = intent.getExtras();

        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus == null) {
            return;
        }
        for (int i = 0; i < pdus.length; i++) {
            SmsMessage smsMessage;
            // From API 23 the PDU format extra is passed along. Older versions use the
            // single-argument parser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String format = bundle.getString("format");
                smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i], format);
            } else {
                smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }

            String textMessage = smsMessage.getMessageBody().toUpperCase();

            if (textMessage.contains(StringResources.getString(R.string.app_name).toUpperCase())) {
                // Splits on runs of non-digits, so "YOUR CODE IS 1234 OR 56789" gives "", "1234"
                // and "56789". Only an exact four-digit run matches, so "56789" would be skipped.
                for (String s : textMessage.split("[^\\d]+")) {
                    if (s != null && s.length() == 4) {
                        codeSubject.onNext(s);
                        // Returning here also skips any remaining PDUs, so only one code is
                        // emitted per broadcast.
                        return;
                    }
                }
            }
        }
    }

}
