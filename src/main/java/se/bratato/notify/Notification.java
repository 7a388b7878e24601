/*
 * Holds a message and its color layout, and publishes itself to NotificationQueue's shared subject
 * once a message is set. The static enable and disable methods flip the queue's flag that decides
 * whether published notifications appear at all.
 */
package se.bratato.notify;

import android.content.Context;

import com.efritin.BuildConfig;

public class Notification {

    final Context context;
    final NotificationColor color;

    /**
     * Set only through setMessage, right before publishing, so the queue reads the final text.
     */
    CharSequence message;

    public static void enable() {
        NotificationQueue.showing = true;
    }

    public static void disable() {
        NotificationQueue.showing = false;
    }

    public Notification(Context context) {
        this(context, NotificationColor.RED);
    }

    public Notification(Context context, NotificationColor color) {
        this.context = context;
        this.color = color;
    }

    public void setMessageRes(int messageRes) {
        setMessage(context.getString(messageRes));
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        // Notifications are not shown in debug builds
        if (!BuildConfig.BUILD_TYPE.equals("debug")) {
            NotificationQueue.subject.onNext(this);
        }
    }
}
