/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics). The analytics service isn't here: a hit that
 * is sent goes nowhere, and nothing about it is kept.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setClientId(String clientId) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
