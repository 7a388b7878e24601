/*
 * Read-only feature flags for listing fees, buy-now and long-distance delivery; each is a
 * primitive boolean, so false unless set.
 */
package se.bratato.api.models.response;

public class Features {

    private boolean listingFee;
    private boolean buyNow;
    private boolean longDistanceDelivery;

    public boolean isListingFee() {
        return listingFee;
    }

    public boolean isBuyNow() {
        return buyNow;
    }

    public boolean getLongDistanceDelivery() {
        return longDistanceDelivery;
    }
}
