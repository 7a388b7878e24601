/*
 * Each constant carries the layout resource that NotificationQueue inflates to show a notification
 * in that color.
 */
package se.bratato.notify;

import com.efritin.R;

public enum NotificationColor {

    RED(R.layout.notification_red_message),
    YELLOW(R.layout.notification_yellow_message),
    BLUE(R.layout.notification_blue_message),;

    final int layoutRes;

    NotificationColor(int layoutRes) {
        this.layoutRes = layoutRes;
    }
}
