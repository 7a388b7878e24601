/*
 * Sends Adjust events whose tokens are string resources named by the AdjustEventName enum,
 * resolved through the stored context at send time. trackSimpleEvent and trackContactEvent send
 * bare events. trackAdEvent and trackOrderConfirmed first attach partner parameters taken from a
 * SimpleAd, looking up the vertical through CategoryManager, the parent location through
 * LocationManager and the user through AccountManager. For a generic successful post, trackAdEvent
 * calls itself to send a vertical-specific event before sending the generic one. Deep links and
 * push tokens go straight to the Adjust SDK.
 */
package se.bratato.analytics;

import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.efritin.R;

import se.bratato.account.AccountManager;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.category.CategoryManager;
import se.bratato.locations.LocationManager;

public class AdjustTracker {
    private final Context context;

    public AdjustTracker(Context context) {
        this.context = context;
    }

    /**
     * Sends the event with no parameters; any ad-related data is left out even for ad events.
     */
    public void trackSimpleEvent(AdjustEventName eventName) {
        trackEventByName(context.getString(eventName.stringResId));
    }

    /**
     * Takes the already resolved token string, not a resource id.
     */
    private void trackEventByName(String eventToken) {
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);
    }

    /**
     * The ad must have a non-null category and location, and findLocation must return a location
     * with a parent. Event names not listed in the switch, e.g. AD_DETAILS_TAP_CALL, fall through
     * with no partner parameters and are sent bare.
     */
    public void trackAdEvent(AdjustEventName eventName, SimpleAd ad) {
        String eventToken = context.getString(eventName.stringResId);
        AdjustEvent event = new AdjustEvent(eventToken);

        switch (eventName) {
            case AD_POST_SUCCESSFUL_POST: {
                // The vertical name is computed once because it is used both as a parameter and to
                // choose the follow-up event. It must be non-null, since equals is called on it
                // below.
                String category = CategoryManager.INSTANCE.getVerticalName(ad.getCategory().getId());
                event.addPartnerParameter("Content Type:", "Product");
                event.addPartnerParameter("Category", category);
                event.addPartnerParameter("Sub Category", ad.getCategory().getName());
                // "Location" is the title of the parent of the stored location found by the ad's
                // location id, while "Sub Location" is the ad's own location name.
                event.addPartnerParameter("Location", LocationManager.INSTANCE.findLocation(ad.getLocation().getId()).getParent().getTitle());
                event.addPartnerParameter("Sub Location", ad.getLocation().getName());
                // Gives "1" only when buy-now options exist and opt-in is true. Missing options
                // and an opt-out both give "0".
                event.addPartnerParameter("Buy Now Option", ad.getBuyNowOptions() != null ? (ad.getBuyNowOptions().getOptIn() ? "1" : "0") : "0");
                // The recursive call sends the vertical event first, and this generic event is
                // sent afterwards at the common send. The recursion stops because every nested
                // name is handled by the next case group, which never recurses.
                if (category.equals("property")) {
                    trackAdEvent(AdjustEventName.AD_POST_PROPERTY_SUCCESSFUL_POST, ad);
                } else if (category.equals("vehicles")) {
                    trackAdEvent(AdjustEventName.AD_POST_VEHICLE_SUCCESSFUL_POST, ad);
                } else if (category.equals("jobs") || category.equals("jobs_v2") || category.equals("overseas_jobs")) {
                    trackAdEvent(AdjustEventName.AD_POST_JOBS_SUCCESSFUL_POST, ad);
                } else {
                    trackAdEvent(AdjustEventName.AD_POST_GENERAL_SUCCESSFUL_POST, ad);
                }
            }
            break;
            // All per-vertical post events and the unique-seller event carry the same parameters
            // as the generic post, but never a product id or price.
            case AD_POST_UNIQUE_SELLER_SUCCESSFUL_POST:
            case AD_POST_GENERAL_SUCCESSFUL_POST:
            case AD_POST_PROPERTY_SUCCESSFUL_POST:
            case AD_POST_VEHICLE_SUCCESSFUL_POST:
            case AD_POST_JOBS_SUCCESSFUL_POST: {
                event.addPartnerParameter("Content Type:", "Product");
                event.addPartnerParameter("Category", CategoryManager.INSTANCE.getVerticalName(ad.getCategory().getId()));
                event.addPartnerParameter("Sub Category", ad.getCategory().getName());
                event.addPartnerParameter("Location", LocationManager.INSTANCE.findLocation(ad.getLocation().getId()).getParent().getTitle());
                event.addPartnerParameter("Sub Location", ad.getLocation().getName());
                event.addPartnerParameter("Buy Now Option", ad.getBuyNowOptions() != null ? (ad.getBuyNowOptions().getOptIn() ? "1" : "0") : "0");
            }
            break;
            // Same as the post parameters, plus the ad id as "Product ID" and the numeric price.
            case SEARCH_TAP_DETAILS: {
                event.addPartnerParameter("Content Type:", "Product");
                event.addPartnerParameter("Category", CategoryManager.INSTANCE.getVerticalName(ad.getCategory().getId()));
                event.addPartnerParameter("Sub Category", ad.getCategory().getName());
                event.addPartnerParameter("Product ID", ad.getId());
                event.addPartnerParameter("Location", LocationManager.INSTANCE.findLocation(ad.getLocation().getId()).getParent().getTitle());
                event.addPartnerParameter("Sub Location", ad.getLocation().getName());
                event.addPartnerParameter("Buy Now Option", ad.getBuyNowOptions() != null ? (ad.getBuyNowOptions().getOptIn() ? "1" : "0") : "0");
                event.addPartnerParameter("Price", ad.getPriceInNumber());
            }
            break;
            // Buyer events carry exactly the search-tap parameter set.
            case TOTAL_BUYERS:
            case UNIQUE_BUYERS: {
                event.addPartnerParameter("Content Type:", "Product");
                event.addPartnerParameter("Category", CategoryManager.INSTANCE.getVerticalName(ad.getCategory().getId()));
                event.addPartnerParameter("Sub Category", ad.getCategory().getName());
                event.addPartnerParameter("Product ID", ad.getId());
                event.addPartnerParameter("Location", LocationManager.INSTANCE.findLocation(ad.getLocation().getId()).getParent().getTitle());
                event.addPartnerParameter("Sub Location", ad.getLocation().getName());
                event.addPartnerParameter("Buy Now Option", ad.getBuyNowOptions() != null ? (ad.getBuyNowOptions().getOptIn() ? "1" : "0") : "0");
                event.addPartnerParameter("Price", ad.getPriceInNumber());
            }
            break;
            // Only the user id, category, product id and price are sent here. The user id is added
            // only while logged in, and there is no content type, location or buy-now flag.
            case AD_DETAILS_BUY_NOW_TAP_PLACE_ORDER: {
                if (AccountManager.INSTANCE.isLoggedIn()) {
                    event.addPartnerParameter("User ID", AccountManager.INSTANCE.getAccountId());
                }
                event.addPartnerParameter("Category", CategoryManager.INSTANCE.getVerticalName(ad.getCategory().getId()));
                event.addPartnerParameter("Sub Category", ad.getCategory().getName());
                event.addPartnerParameter("Product ID", ad.getId());
                event.addPartnerParameter("Price", ad.getPriceInNumber());
            }
        }
        // This is the single send point for every case above, including names that are not listed.
        Adjust.trackEvent(event);
    }

    /**
     * The "Price" partner parameter comes from the ad, while revenue comes from the price
     * argument. The two may differ. The price must be non-null because it is unboxed for
     * setRevenue, and no currency is given.
     */
    public void trackOrderConfirmed(SimpleAd ad, String orderId, Integer price) {
        String eventToken = context.getString(AdjustEventName.AD_DETAILS_BUY_NOW_PLACE_ORDER_CONFIRMED.stringResId);
        AdjustEvent event = new AdjustEvent(eventToken);
        if (AccountManager.INSTANCE.isLoggedIn()) {
            event.addPartnerParameter("User ID", AccountManager.INSTANCE.getAccountId());
        }
        event.addPartnerParameter("Category", CategoryManager.INSTANCE.getVerticalName(ad.getCategory().getId()));
        event.addPartnerParameter("Sub Category", ad.getCategory().getName());
        event.addPartnerParameter("Product ID", ad.getId());
        event.addPartnerParameter("Price", ad.getPriceInNumber());
        event.addPartnerParameter("Order ID", orderId);
        // The order id goes both into a partner parameter and onto the event's own order id field.
        event.setOrderId(orderId);
        event.setRevenue(price, null);
        Adjust.trackEvent(event);
    }

    /**
     * Uses the same category mapping as the AdWords tracker but sends Adjust tokens. A null
     * category throws, and unknown categories get the "other" token.
     */
    public void trackContactEvent(String category) {
        switch (category) {
            case "jobs":
                trackEventByName(context.getString(R.string.adjust_ad_details_contact_jobs));
                break;
            case "property":
                trackEventByName(context.getString(R.string.adjust_ad_details_contact_property));
                break;
            case "vehicles":
                trackEventByName(context.getString(R.string.adjust_ad_details_contact_vehicles));
                break;
            default:
                trackEventByName(context.getString(R.string.adjust_ad_details_contact_other));
                break;
        }
    }

    /**
     * Static because it needs no context: the URI is passed straight to the SDK's app-open
     * handling.
     */
    public static void trackDeepLink(Uri uri) {
        Adjust.appWillOpenUrl(uri);
    }

    /**
     * Forwards the token unchanged to the SDK.
     */
    public void setPushToken(String pushToken) {
        Adjust.setPushToken(pushToken);
    }

    /**
     * Each constant holds the resource id of its event token string. trackAdEvent switches on the
     * constant itself to decide which parameters to attach.
     */
    public enum AdjustEventName {
        AD_DETAILS_TAP_CALL(R.string.adjust_ad_details_tap_call),
        AD_DETAILS_TAP_NUMBER(R.string.adjust_ad_details_tap_number),
        AD_DETAILS_TAP_EMAIL(R.string.adjust_ad_details_tap_email),
        AD_DETAILS_TAP_SMS(R.string.adjust_ad_details_tap_sms),
        AD_DETAILS_TAP_CHAT(R.string.adjust_ad_details_tap_chat),
        AD_DETAILS_JOB_TAP_APPLY(R.string.adjust_ad_details_job_tap_apply),

        AD_DETAILS_BUY_NOW_TAP_CONTACT_SELLER(R.string.adjust_ad_details_buy_now_tap_contact_seller),
        AD_DETAILS_BUY_NOW_TAP_BUY_NOW(R.string.adjust_ad_details_buy_now_tap_buy_now),
        AD_DETAILS_BUY_NOW_TAP_NUMBER(R.string.adjust_ad_details_buy_now_tap_number),
        AD_DETAILS_BUY_NOW_TAP_EMAIL(R.string.adjust_ad_details_buy_now_tap_email),
        AD_DETAILS_BUY_NOW_TAP_PLACE_ORDER(R.string.adjust_ad_details_buy_now_tap_place_order),
        AD_DETAILS_BUY_NOW_PLACE_ORDER_CONFIRMED(R.string.adjust_ad_details_buy_now_tap_place_order_confirmed),
        AD_DETAILS_BUY_NOW_TAP_CANCEL(R.string.adjust_ad_details_buy_now_tap_cancel),

        CONTACT_SELLER_TAP_CHAT(R.string.adjust_contact_seller_tap_chat),

        AD_POST_TAP(R.string.adjust_ad_post_tap),
        AD_EDIT_SUCCESSFUL_POST(R.string.adjust_ad_edit_successful_post),
        AD_POST_SUCCESSFUL_POST(R.string.adjust_ad_post_successful_post),
        AD_POST_UNIQUE_SELLER_SUCCESSFUL_POST(R.string.adjust_ad_post_unique_sellers_successful_post),
        AD_POST_GENERAL_SUCCESSFUL_POST(R.string.adjust_ad_post_general_successful_post),
        AD_POST_PROPERTY_SUCCESSFUL_POST(R.string.adjust_ad_post_property_successful_post),
        AD_POST_VEHICLE_SUCCESSFUL_POST(R.string.adjust_ad_post_vehicle_successful_post),
        AD_POST_JOBS_SUCCESSFUL_POST(R.string.adjust_ad_post_jobs_successful_post),

        AD_REPLY_SUCCESSFUL_SEND(R.string.adjust_ad_reply_successful_send),
        AD_REPLY_JOB_SUCCESSFUL_SEND(R.string.adjust_ad_reply_job_successful_send),

        SEARCH_REQUEST_ADS(R.string.adjust_search_request_ads),
        SEARCH_REQUEST_ADS_PAGE(R.string.adjust_search_request_ads_page),
        SEARCH_TAP_DETAILS(R.string.adjust_search_tap_details),

        UNIQUE_BUYERS(R.string.unique_buyers),
        TOTAL_BUYERS(R.string.adjust_total_buyers);
        private final int stringResId;

        AdjustEventName(int res) {
            stringResId = res;
        }
    }
}
