/*
 * Sends screen views and events to Google Analytics through one lazily created, shared Tracker.
 * The public helpers put a verb in front of the label to form the event action: Change, Request,
 * Tap, Successful or Failed. For example, sendTap("Search", "Filter") sends category "Search" with
 * action "TapFilter". Every send sets the screen name on the shared tracker and then sends, inside
 * class-level synchronization so the two steps of separate calls do not interleave.
 */
package se.bratato.analytics;

import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.apache.commons.lang3.StringUtils;

import se.bratato.BratatoApplication;

public final class GoogleAnalyticsTracker {

    /**
     * Shared by all calls and created on first use by getTracker.
     */
    private static Tracker tracker = null;

    /**
     * Synchronized so only one tracker is ever created. BratatoApplication.appContext must be set
     * before the first call. The client id is the device's ANDROID_ID, so hits from one device
     * share a client id.
     */
    private static synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(BratatoApplication.appContext).newTracker("UA-00000000-0");
            tracker.enableAdvertisingIdCollection(true);
            tracker.setClientId(Settings.Secure.getString(BratatoApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        return tracker;
    }

    /**
     * A null dimensions array, null entries and entries with a null value are all skipped rather
     * than failing the hit.
     */
    public static synchronized void sendScreenView(String screenName, CustomDimension... dimensions) {
        final HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

        if (dimensions != null) {
            for (CustomDimension dim : dimensions) {
                if (dim != null && dim.getValue() != null)
                    builder.setCustomDimension(dim.getIndex(), dim.getValue());
            }
        }

        // The screen name stays on the shared tracker, so later hits carry it until another call
        // replaces it.
        getTracker().setScreenName(screenName);
        getTracker().send(builder.build());
    }

    /**
     * Sends the action with no label, no value and no dimensions.
     */
    public static void sendChange(String screenName, String label) {
        sendChangeWithLabel(screenName, label, null);
    }

    public static void sendChangeWithLabel(String screenName, String label, String stringValue, CustomDimension... dimensions) {
        sendEvent(screenName, "Change" + label, stringValue, null, dimensions);
    }

    public static void sendRequest(String screenName, String label) {
        sendRequestWithLabel(screenName, label, null);
    }

    public static void sendRequestWithLabel(String screenName, String label, String stringValue, CustomDimension... dimensions) {
        sendEvent(screenName, "Request" + label, stringValue, null, dimensions);
    }

    public static void sendTap(String screenName, String label) {
        sendTapWithLabel(screenName, label, null);
    }

    public static void sendTapWithLabel(String screenName, String label, String stringValue, CustomDimension... dimensions) {
        sendTapWithValue(screenName, label, stringValue, null, dimensions);
    }

    /**
     * The only helper that can set a numeric event value, and only the Tap verb reaches it.
     */
    public static void sendTapWithValue(String screenName, String label, String stringValue, Long longValue, CustomDimension... dimensions) {
        sendEvent(screenName, "Tap" + label, stringValue, longValue, dimensions);
    }

    public static void sendSuccess(String screenName, String label) {
        sendSuccessWithLabel(screenName, label, null);
    }

    public static void sendSuccessWithLabel(String screenName, String label, String stringValue, CustomDimension... dimensions) {
        sendEvent(screenName, "Successful" + label, stringValue, null, dimensions);
    }

    public static void sendFailure(String screenName, String label) {
        sendFailureWithLabel(screenName, label, null);
    }

    public static void sendFailureWithLabel(String screenName, String label, String stringValue, CustomDimension... dimensions) {
        sendEvent(screenName, "Failed" + label, stringValue, null, dimensions);
    }

    /**
     * The screen name becomes the event category. Both null and empty labels are left unset, and a
     * null value is left unset.
     */
    private static synchronized void sendEvent(String screenName, String action, String stringValue, Long longValue, CustomDimension... dimensions) {
        final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(screenName, action);

        if (StringUtils.isNotEmpty(stringValue)) {
            builder.setLabel(stringValue);
        }

        if (longValue != null) {
            builder.setValue(longValue);
        }

        if (dimensions != null) {
            for (CustomDimension dim : dimensions) {
                if (dim != null && dim.getValue() != null)
                    builder.setCustomDimension(dim.getIndex(), dim.getValue());
            }
        }

        getTracker().setScreenName(screenName);
        getTracker().send(builder.build());
    }
}
