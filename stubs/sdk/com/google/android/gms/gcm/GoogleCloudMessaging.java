/*
 * Stand-in for GCM registration (play-services-gcm). Its host program, Google Play services, isn't here:
 * register hands out a token made from the sender ids and the device's id, and nothing is ever pushed to it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((TextUtils.join(",", senderIds) + "/" + device).getBytes(StandardCharsets.UTF_8))
                .toString();
    }
}
