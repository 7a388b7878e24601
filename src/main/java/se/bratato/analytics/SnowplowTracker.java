/*
 * Sends screen views and structured events to a Snowplow collector through one tracker that is
 * built lazily and then shared. getTracker creates a GET emitter and a subject, fills the subject
 * with user id, time zone, language, user agent, domain user id and screen size, and subscribes to
 * login changes so the user id follows the current account. The public track methods put a verb in
 * front of the action ("Change", "Request", "Tap", "Successful", "Failed") and pass it to
 * sendStructured, which leaves out an empty label or value.
 */
package se.bratato.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.Subject;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.emitter.HttpMethod;
import com.snowplowanalytics.snowplow.tracker.events.PageView;
import com.snowplowanalytics.snowplow.tracker.events.Structured;

import java.util.Calendar;

import se.bratato.DeviceIds;
import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.api.models.response.Login;
import se.bratato.ui.LocaleHelper;

/*
 * Snowplow interaction tracker. The tracked subject follows the logged in account.
 */
public class SnowplowTracker {

    // Snowplow tracker
    private static Tracker sharedTracker;

    /**
     * The tracker and its subject are built on the first call and reused after that, so the
     * subject setup and the login subscription in configureSubject happen once for that instance.
     */
    private static Tracker getTracker() {
        if (sharedTracker == null) {
            String collectorUrl = "collector.examplemarket.example";
            String platformIdentifier = "examplemarket";
            Context context = BratatoApplication.appContext;
            // The string splits on dots; the builder below joins the first two pieces in reverse
            // order, second piece first, to form the tracker namespace, so the string needs at
            // least one dot.
            String app[] = "com.examplemarket".split("\\.");

            Emitter emitter = new Emitter.EmitterBuilder(collectorUrl, context).method(HttpMethod.GET).build();
            Subject subject = new Subject.SubjectBuilder().context(context).build();

            configureSubject(subject, context);

            // The app id is the platform identifier in upper case with "_AND" appended.
            // base64(false) sends context payloads unencoded.
            sharedTracker = Tracker.init(new Tracker.TrackerBuilder(emitter, app[1] + "." + app[0],
                    platformIdentifier.toUpperCase() + "_AND", context).subject(subject).base64(false).build());
        }
        return sharedTracker;
    }

    // Configure the Subject attributes
    private static void configureSubject(final Subject subject, Context context) {

        // default
        if (AccountManager.INSTANCE.isLoggedIn()) {
            // The starting user id is the login email, and only when someone is logged in; after
            // that the subscription below keeps it current.
            subject.setUserId(AccountManager.INSTANCE.getLogin().getEmail());
        }
        // System
        subject.setTimezone(Calendar.getInstance().getTimeZone().getID());
        subject.setLanguage(LocaleHelper.toLocaleTag(SettingsManager.INSTANCE.getLocale()));
        // The user agent holds only the Android release, for example "Android : 9".
        subject.setUseragent("Android : " + Build.VERSION.RELEASE);

        // Additional
        subject.setDomainUserId(DeviceIds.getDomainUserId(BratatoApplication.appContext));

        // Screen
        subject.setDefaultScreenResolution(context);

        // Listener to listen login changes
        AccountManager.INSTANCE.loginChanges().subscribe(new rx.functions.Action1<Pair<Login, Login>>() {
            @Override
            public void call(Pair<Login, Login> loginLoginPair) {
                // The pair's second element is the new login; null means logged out, and the user
                // id is then cleared to an empty string.
                Login currentUser = loginLoginPair.second;
                // user loggedOut
                if(currentUser == null) {
                    subject.setUserId("");
                } else {
                    subject.setUserId(currentUser.getEmail());
                }
            }
        });
    }

    /**
     * TRACK PAGE'S
     */
    public static void trackPageView(final String screenName) {
        // The screen name is sent as the page URL, since the page view has no real URL.
        getTracker().track(PageView.builder()
                .pageUrl(screenName)
                .build());
    }

    /**
     * Trackers
     */
    private static void sendStructured(String category, String action, String label, String value) {
        // Category and action are always set; label fills the label field, and value fills the
        // string property field, not the numeric value field.
        Structured.Builder builder = Structured.builder().category(category).action(action);

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(label)) {
            builder.label(label);
        }

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(value)) {
            builder.property(value);
        }
        getTracker().track(builder.build());
    }

    public static void trackChange(String category, String action) {
        trackChangeEvent(category, action, null, null);
    }

    public static void trackChangeWithLabel(String category, String action, String label) {
        trackChangeEvent(category, action, label, null);
    }

    public static void trackChangeEvent(String category, String action, String label, String value) {
        // The prefix goes straight onto the caller's action, so "Password" becomes
        // "ChangePassword".
        action = "Change" + action;
        sendStructured(category, action, label, value);
    }

    public static void trackRequest(String category, String action) {
        trackRequestEvent(category, action, null, null);
    }

    public static void trackRequestEvent(String category, String action, String label, String value) {
        action = "Request" + action;
        sendStructured(category, action, label, value);
    }

    public static void trackTap(String category, String action) {
        trackTapEvent(category, action, null, null);
    }

    public static void trackTapWithLabel(String category, String action, String label) {
        trackSuccessEvent(category, action, label, null);
    }

    public static void trackTapEvent(String category, String action, String label, String value) {
        action = "Tap" + action;
        sendStructured(category, action, label, value);
    }

    public static void trackFailure(String category, String action) {
        trackFailureEvent(category, action, null, null);
    }

    public static void trackSuccessEvent(String category, String action, String label, String value) {
        action = "Successful" + action;
        sendStructured(category, action, label, value);
    }

    public static void trackFailureEvent(String category, String action, String label, String value) {
        action = "Failed" + action;
        sendStructured(category, action, label, value);
    }

    /**
     * Sends two hits: a page view, then a structured event whose category is "PageView" and whose
     * action is the screen name.
     */
    public static void trackPageViewAndEvent(String screenName, String label, String value) {
        trackPageView(screenName);
        sendStructured("PageView", screenName, label, value);
    }

}
