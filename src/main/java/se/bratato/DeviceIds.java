package se.bratato;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identifiers of this installation of the app.
 */
public final class DeviceIds {

    private static final String PREFERENCES_NAME = "DEVICE_IDS";
    private static final String KEY_DOMAIN_USER_ID = "domainUserId";

    private DeviceIds() {
    }

    /**
     * @return a random id made on the first call and kept for the life of the installation, so
     * the analytics collector can tell one device's visits from another's without knowing the user.
     */
    public static synchronized String getDomainUserId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DOMAIN_USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DOMAIN_USER_ID, id).apply();
        }
        return id;
    }
}
