/*
 * Builds one User-Agent string from the app's build name, code and type, the Android release and
 * SDK level, device maker and model, screen size and density, and the mobile network operator and
 * type.
 */
package se.bratato.api;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import se.bratato.BratatoApplication;

import com.efritin.BuildConfig;

public final class UserAgent {

    /**
     * Computed once, when the class is first used, so BratatoApplication.appContext must already
     * be set by then.
     */
    public static final String USER_AGENT =
            create(BratatoApplication.appContext.getResources().getDisplayMetrics(),
                   (TelephonyManager) BratatoApplication.appContext.getSystemService(
                           Context.TELEPHONY_SERVICE));

    static String create(DisplayMetrics displayMetrics, TelephonyManager telephonyManager) {
        // Locale.US keeps the %d numbers in ASCII digits on any device locale, and stripAccents
        // removes diacritics from the operator name.
        return String.format(Locale.US, "%s %s/%d (Android %s/%d; %s/%s; %dx%d/%d; %s/%d) %s",
                             StringUtils.capitalize("marketapp"), BuildConfig.VERSION_NAME,
                             BuildConfig.VERSION_CODE,
                             Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER,
                             Build.MODEL, displayMetrics.widthPixels,
                             displayMetrics.heightPixels, displayMetrics.densityDpi,
                             StringUtils.stripAccents(telephonyManager.getNetworkOperatorName()),
                             telephonyManager.getNetworkType(), StringUtils.capitalize(BuildConfig.BUILD_TYPE));
    }
}
