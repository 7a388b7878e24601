/*
 * Sends one Mixpanel event and updates the matching People profile properties. Each public track
 * method fills a different subset of arguments and passes them to sendEvent, which does all the
 * work. sendEvent splits the category and the location into two levels, adds user identity when
 * logged in, adds extras that depend on the event type, tracks the event, and then writes profile
 * properties: per-category timestamps, a counter, a last-date key and the level names.
 * getFirstVisitTime keeps the first-visit timestamp in the default shared preferences, so every
 * later visit reports the same value.
 */
package se.bratato.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.action.DeepLinks;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.category.Category;
import se.bratato.category.CategoryManager;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree;

public class MixpanelEvents {
    /**
     * One formatter is shared by every timestamp in this class, both event and profile values; it
     * gives local time with no zone suffix, in the form yyyy-MM-ddTHH:mm:ss.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    /**
     * Each constant pairs the Mixpanel event name, which is also the prefix of the profile keys,
     * with the profile key that holds the time the event last happened.
     */
    public enum EventType {
        POST("Ad Upload", "Ad Upload - Date"),
        SHOW_INTEREST("Interest", "Interest - Date"),
        USER_VISIT("Visit", "User Visit - Date"),
        BUY_NOW_ORDER("Buy Now Orders", "Buy Now Orders - Date"),
        BUY_NOW_ORDER_CONFIRMED("Buy Now Orders Confirmed", "Buy Now Orders Confirmed - Date");

        private final String eventName;
        private final String eventDateKey;

        EventType(final String eventName, final String eventDateKey) {
            this.eventName = eventName;
            this.eventDateKey = eventDateKey;
        }

        public String getEventName() {
            return eventName;
        }
    }

    public static void track(String screen, EventType eventType, String eventProperty) {
        sendEvent(screen, eventType, eventProperty, null, null, null, null, null, 0);
    }

    /**
     * Location and category IDs come from the ad itself. The ad is also passed on so the buy-now
     * cases can read its shop, id and title, and price is only used by the confirmed-order case.
     */
    public static void trackAd(String screen, EventType eventType, String eventProperty, SimpleAd ad, Integer price) {
        sendEvent(screen, eventType, eventProperty, ad.getLocation()
                .getId(), ad.getCategory().getId(), null, null, ad, price);
    }

    /**
     * Sends no event property, flag or ad; the price argument is 0.
     */
    public static void trackByIds(String screen, EventType eventType, Integer locationId, Integer categoryId) {
        sendEvent(screen, eventType, null, locationId, categoryId, null, null, null, 0);
    }

    /**
     * flag only matters for SHOW_INTEREST, where it becomes the "Member Product" Yes/No value.
     */
    public static void trackWithFlag(String screen, EventType eventType, String eventProperty,
                                     Integer locationId, Integer categoryId, Boolean flag) {
        sendEvent(screen, eventType, eventProperty, locationId, categoryId, flag, null, null, 0);
    }

    private static void sendEvent(String screen, EventType eventType, String eventProperty,
                                  Integer locationId, Integer categoryId, Boolean flag,
                                  String searchQuery, SimpleAd ad, Integer price) {
        String l1LocationName = null;
        String l2LocationName = null;
        Category l1Category = CategoryManager.INSTANCE.getCategory(categoryId);
        Category l2Category = null;

        // A category without a type is treated as a second-level category: it moves to l2Category
        // and its top-level category becomes L1. A typed category stays as L1 and L2 stays null,
        // so a top-level id yields only the L1 properties.
        if (l1Category != null) {
            if (!l1Category.hasType()) {
                l2Category = l1Category;
                l1Category = CategoryManager.INSTANCE.getTopLevelCategory(categoryId);
            }
        }

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("Screen", screen);
            dataObject.put("Event", eventType.eventName);
            // Empty or null event properties are left out rather than sent as empty strings.
            if (!StringUtils.isEmpty(eventProperty)) {
                dataObject.put("Event property", eventProperty);
            }

            // Category properties are added only when an id was given, even though the lookup
            // above has already run.
            if (categoryId != null) {
                if (l1Category != null) {
                    dataObject.put("L1 category name", l1Category.getName());
                    dataObject.put("L1 category id", l1Category.getId());
                }
                if (l2Category != null) {
                    dataObject.put("L2 category name", l2Category.getName());
                    dataObject.put("L2 category id", l2Category.getId());
                }
            }
            if (locationId != null) {
                // The looked-up node is always reported as L2 and its parent as L1. The two titles
                // are kept in locals so the profile step at the end can reuse them.
                LocationTree.LocationNode l2Location = LocationManager.INSTANCE.getLocation(locationId);
                if (l2Location != null) {
                    LocationTree.LocationNode l1Location = l2Location.getParent();
                    l1LocationName = l1Location.getTitle();
                    l2LocationName = l2Location.getTitle();
                    dataObject.put("L1 location name", l1LocationName);
                    dataObject.put("L1 location id", l1Location.getId());
                    dataObject.put("L2 location name", l2LocationName);
                    dataObject.put("L2 location id", l2Location.getId());
                }
            }
            // Identity fields are added only for a logged-in account; anonymous events carry none.
            if (AccountManager.INSTANCE.isLoggedIn()) {
                dataObject.put("User email", AccountManager.INSTANCE.getLogin().getEmail());
                dataObject.put("User name", AccountManager.INSTANCE.getProfile().getName());
            }
            if (!StringUtils.isEmpty(searchQuery)) {
                dataObject.put("Search Query", searchQuery);
            }

            // Type-specific extras: POST and USER_VISIT add nothing here, while both buy-now types
            // read the ad, so they need a non-null ad, as trackAd supplies.
            switch (eventType) {
                case POST:
                    break;
                case SHOW_INTEREST:
                    // A null or false flag both give "No"; only Boolean.TRUE gives "Yes".
                    dataObject.put("Member Product", Boolean.TRUE.equals(flag) ? "Yes" : "No");
                    break;
                case BUY_NOW_ORDER:
                    if (ad.hasShop()) {
                        dataObject.put("Seller/Member name", ad.getShop().getName());
                        dataObject.put("Memeber Id", ad.getShop().getId());
                    }
                    dataObject.put("Product Id", ad.getId());
                    dataObject.put("Ad Title", ad.getTitle());
                    break;
                case BUY_NOW_ORDER_CONFIRMED:
                    if (ad.hasShop()) {
                        dataObject.put("Seller/Member name", ad.getShop().getName());
                        dataObject.put("Memeber Id", ad.getShop().getId());
                    }
                    // Only the confirmed order carries the price; trackAd passes the caller's
                    // value, and the other entry points pass 0.
                    dataObject.put("Item price", price);
                    dataObject.put("Product Id", ad.getId());
                    dataObject.put("Ad Title", ad.getTitle());
                    break;
                case USER_VISIT:
                    break;
            }
        } catch (JSONException exception) {
            // ignore
        }
        MixpanelAPI mixpanel = BratatoApplication.mixpanel;
        mixpanel.track(eventType.eventName, dataObject);

        MixpanelAPI.People people = mixpanel.getPeople();
        // Sets per-category "last time" profile keys such as "<event name> - <L1 category name>"
        // to now. For interest and buy-now events it also stores deep links to the category pages,
        // and the L2 link is written only when an L2 category was resolved.
        switch (eventType) {
            case POST:
                if (l1Category != null) {
                    people.set(eventType.eventName + " - " + l1Category.getName(),
                            dateFormat.format(Calendar.getInstance().getTime()));
                }
                break;
            case SHOW_INTEREST:
                if (l1Category != null) {
                    people.set(eventType.eventName + " - " + l1Category.getName(),
                            dateFormat.format(Calendar.getInstance().getTime()));
                    people.set("Deeplink - L1 Category", DeepLinks.adsCategoryUrl(l1Category.getId()));
                    if (l2Category != null) {
                        people.set("Deeplink - L2 Category", DeepLinks.adsCategoryUrl(l2Category.getId()));
                    }
                }
                break;
            case USER_VISIT:
                // The first-visit value is written on every visit, but getFirstVisitTime returns
                // the stored value, so it does not change after the first call.
                people.set(eventType.eventName + " - First Visit", getFirstVisitTime());
                if (AccountManager.INSTANCE.isLoggedIn()) {
                    people.set("$email", AccountManager.INSTANCE.getLogin().getEmail());
                    people.set("$name", AccountManager.INSTANCE.getProfile().getName());
                    people.set("Phone number", AccountManager.INSTANCE.getLogin().getPhoneNumber());
                    people.set("User ID", AccountManager.INSTANCE.getAccountId());
                }
                break;
            case BUY_NOW_ORDER:
            case BUY_NOW_ORDER_CONFIRMED:
                if (l1Category != null) {
                    people.set(eventType.eventName + " - " + l1Category.getName(),
                            dateFormat.format(Calendar.getInstance().getTime()));
                    people.set("Deep Link - L1 Category [Buy Now]", DeepLinks.adsCategoryUrl(l1Category.getId()));
                    if (l2Category != null) {
                        people.set("Deep Link - L2 Category [Buy Now]", DeepLinks.adsCategoryUrl(l2Category.getId()));
                    }
                }
                break;
            default:
                break;
        }
        // Every event type adds one to a counter named "# " plus the event name, for example "#
        // Visit", and stamps its own date key, for example "User Visit - Date".
        people.increment("# " + eventType.eventName, 1.0);
        people.set(eventType.eventDateKey, dateFormat.format(Calendar.getInstance().getTime()));
        // The profile stores the last category and location names seen for this event type; levels
        // that did not resolve are not overwritten.
        if (l1Category != null) {
            people.set(eventType.getEventName() + " - L1 Category", l1Category.getName());
        }
        if (l2Category != null) {
            people.set(eventType.getEventName() + " - L2 Category", l2Category.getName());
        }
        if (l1LocationName != null) {
            people.set(eventType.getEventName() + " - L1 Location", l1LocationName);
        }
        if (l2LocationName != null) {
            people.set(eventType.getEventName() + " - L2 Location", l2LocationName);
        }
    }

    /**
     * On the first call no value is stored yet, so the current time is formatted, saved with apply
     * and returned. apply updates the in-memory preferences at once and writes to disk in the
     * background, so later calls read the same string.
     */
    private static String getFirstVisitTime() {
        String firstVisitTime;
        Context ctx = BratatoApplication.appContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        firstVisitTime = prefs.getString("mixpanelFirstVisitTime", null);
        if (firstVisitTime == null) {
            firstVisitTime = dateFormat.format(Calendar.getInstance().getTime());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mixpanelFirstVisitTime", firstVisitTime);
            editor.apply();
        }
        return firstVisitTime;
    }
}
