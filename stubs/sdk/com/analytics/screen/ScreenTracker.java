/*
 * Stand-in for the screen tracker (an analytics library no registry serves): the one class the app's screen-view
 * calls point at. A no-op: screens are tracked nowhere.
 */
package com.analytics.screen;

public final class ScreenTracker {

    private ScreenTracker() {
    }

    public static void trackScreen(String screenName) {
    }
}
