/*
 * Stand-in for Google Mobile Ads' PublisherAdRequest (play-services-ads). The ad service isn't here, so a request
 * carries nothing.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
