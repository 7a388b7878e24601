/*
 * Carries the saved ad plus an optional payment URL, pick-up code and subscription status.
 */
package se.bratato.api.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * The result of posting or editing an ad.
 */
public class PostAd {

    private SimpleAd ad;
    private String paymentUrl;
    private String pickUpCode;
    private Subscription subscription;

    public SimpleAd getAd() {
        return ad;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    /**
     * Tests only for null, so an empty string still counts as a URL.
     */
    public boolean hasPaymentUrl() {
        return paymentUrl != null;
    }

    public String getPickUpCode() {
        return pickUpCode;
    }

    /**
     * Same null-only test as for the payment URL.
     */
    public boolean hasPickUpCode() {
        return pickUpCode != null;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * Gson maps the JSON strings under_limit and over_limit to these constants.
     */
    public enum Status {
        @SerializedName("under_limit")
        UNDER_LIMIT,

        @SerializedName("over_limit")
        OVER_LIMIT
    }

    public static class Subscription {

        private Status status;

        public Status getStatus() {
            return status;
        }
    }
}
