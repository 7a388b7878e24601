/*
 * Bundles one ad with a list of similar ads and banner data. equals and hashCode cover all three
 * fields with null-aware comparisons, and the similar-ads list is compared in order, element by
 * element.
 */
package se.bratato.api.models.response;

import java.util.List;

public class GetAd {

    private List<SimpleAd> similarAds;
    private Ad ad;
    private Banners banners;

    public Ad getAd() {
        return ad;
    }

    public List<SimpleAd> getSimilarAds() {
        return similarAds;
    }

    public Banners getBanners() {
        return banners;
    }

    //region Equality and hashcode
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }

        if (!(o instanceof GetAd)) { return false; }

        GetAd that = (GetAd)o;

        if (ad != null ? !ad.equals(that.ad) : that.ad != null) { return false; }
        if (similarAds != null ?
                !similarAds.equals(that.similarAds) :
                that.similarAds != null) { return false; }
        return !(banners != null ? !banners.equals(that.banners) : that.banners != null);

    }

    @Override
    public int hashCode() {
        // Combined as ((ad*31)+similarAds)*31+banners, with each null field counting as 0,
        // matching the order that equals uses.
        int result = ad != null ? ad.hashCode() : 0;
        result = 31 * result + (similarAds != null ? similarAds.hashCode() : 0);
        result = 31 * result + (banners != null ? banners.hashCode() : 0);
        return result;
    }
    //endregion
}
