/*
 * Keeps a slice of at most 41 ads, up to 20 on each side of the current one, and steps through it
 * by building new windows.
 */
package se.bratato.activity.addetail;

import java.util.List;

import se.bratato.api.models.response.SimpleAd;

class AdWindow {

    private final List<SimpleAd> ads;
    private final int index;

    AdWindow(List<SimpleAd> ads, int index) {
        // For index 50 of 100 ads the slice is 30 to 70 and the new index is 20; next and previous
        // reslice the current slice, not the full list.
        this.ads = ads.subList(Math.max(index - 20, 0), Math.min(index + 20 + 1, ads.size()));
        this.index = this.ads.indexOf(ads.get(index));
    }

    SimpleAd getCurrentAd() {
        return ads.get(index);
    }

    boolean hasNext() {
        return index < ads.size() - 1;
    }

    boolean hasPrevious() {
        return index > 0;
    }

    AdWindow next() {
        return new AdWindow(ads, index + 1);
    }

    AdWindow previous() {
        return new AdWindow(ads, index - 1);
    }

}
