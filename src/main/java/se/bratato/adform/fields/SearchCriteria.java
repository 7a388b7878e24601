/*
 * Holds the price range, ad type, free-text query and enabled and featured flags of a search, with
 * equality and hashing over all six. The no-argument constructor defaults to for-sale ads with
 * zero prices; the price constructor sets range and type; the query constructor leaves the type
 * null and prices zero. Only the two flags can change after construction.
 */
package se.bratato.adform.fields;

import se.bratato.api.models.AdType;

public class SearchCriteria {

    private int minPrice;
    private int maxPrice;
    private boolean enabled;
    private boolean featured;
    private AdType adType;
    private String query;

    public SearchCriteria() {
        adType = AdType.FOR_SALE;
    }

    public SearchCriteria(int minPrice, int maxPrice, AdType adType) {
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.adType = adType;
    }

    /**
     * Only the query is set, so adType stays null here, unlike the no-argument constructor.
     */
    public SearchCriteria(String query) {
        this.query = query;
    }

    public int getMinPrice() {
        return minPrice;
    }

    public int getMaxPrice() {
        return maxPrice;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getQuery() {
        return query;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SearchCriteria)) return false;

        SearchCriteria that = (SearchCriteria) o;

        // Every field takes part, and query is compared null-safely, so two criteria with null
        // queries and equal other fields are equal.
        return minPrice == that.minPrice &&
                maxPrice == that.maxPrice &&
                enabled == that.enabled &&
                featured == that.featured &&
                adType == that.adType &&
                (query != null ? query.equals(that.query) : that.query == null);
    }

    @Override
    public int hashCode() {
        // Same six fields as equals, so equal objects hash alike. Example: prices 1 and 2 with
        // null type, null query and both flags false give (1·31+2)·31⁴ = 30476193; larger values
        // wrap around silently in int arithmetic.
        int result = minPrice;
        result = 31 * result + maxPrice;
        result = 31 * result + (adType != null ? adType.hashCode() : 0);
        result = 31 * result + (query != null ? query.hashCode() : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (featured ? 1 : 0);
        return result;
    }
}
