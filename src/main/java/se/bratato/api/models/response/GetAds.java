/*
 * Holds one page of ad summaries together with its pagination data and an optional total. All
 * three fields take part in equals and hashCode, each compared null-aware.
 */
package se.bratato.api.models.response;

import java.util.List;

public class GetAds {

    private List<SimpleAd> ads;
    private Pagination pagination;
    private Total total;

    /**
     * Returns the list stored in the ads field, which stays null if it was never set.
     */
    public List<SimpleAd> getSimpleAds() {
        return ads;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public Total getTotal() {
        return total;
    }

    /**
     * Lets callers test for a total before calling getTotal, which returns null when no total was
     * set.
     */
    public boolean hasTotal() {
        return this.total != null;
    }

    //region Equality and hashcode
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof GetAds)) { return false; }

        GetAds getAds = (GetAds)o;

        if (ads != null ? !ads.equals(getAds.ads) : getAds.ads != null) { return false; }
        if (pagination != null ?
                !pagination.equals(getAds.pagination) :
                getAds.pagination != null) { return false; }
        return !(total != null ? !total.equals(getAds.total) : getAds.total != null);

    }

    @Override
    public int hashCode() {
        int result = ads != null ? ads.hashCode() : 0;
        result = 31 * result + (pagination != null ? pagination.hashCode() : 0);
        result = 31 * result + (total != null ? total.hashCode() : 0);
        return result;
    }
    //endregion
}
