/*
 * Holds the search parameters parsed from a deep link as an immutable value, built through the
 * package-private Builder. Filters are serialized to a JSON string at construction, so equality,
 * hashing and hasFilters compare that string. Later changes to the Builder's list do not reach a
 * target that is already built.
 */
package se.bratato.action;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import se.bratato.api.models.AdType;
import se.bratato.api.models.request.Filter;
import se.bratato.json.Json;

/**
 * Search result page target.
 */
public class SerpTarget implements Action {

    /**
     * Each of these may be null when the link lacked the parameter or it failed to parse.
     */
    private final Integer categoryId;
    private final Integer locationId;
    private final AdType adType;
    /**
     * JSON text of the filter array, or null when no filter was added; an empty list is never
     * stored as text.
     */
    private final String filters;
    private final String query;

    private SerpTarget(final Integer categoryId, final Integer locationId, final AdType adType,
                       final List<Filter> filters, final String query) {
        this.categoryId = categoryId;
        this.locationId = locationId;
        this.adType = adType;
        // Serializing here takes a snapshot of the list, so filters added to the builder
        // afterwards are not reflected, and the same filters added in a different order give
        // unequal targets.
        this.filters = filters.isEmpty() ? null : Json.toJson(filters.toArray());
        this.query = query;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (other instanceof SerpTarget) {
            SerpTarget that = (SerpTarget) other;
            // A nullable field matches when both sides are null. adType is compared with ==, so it
            // matches only for the same instance or when both are null.
            return ((this.categoryId != null ? this.categoryId.equals(that.categoryId) : that.categoryId == null)
                && (this.locationId != null ? this.locationId.equals(that.locationId) : that.locationId == null)
                && this.adType == that.adType) && (this.filters != null ? this.filters.equals(that.filters) : that.filters == null)
                && (this.query  != null ? this.query.equals(that.query) : that.query == null);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result;
        // Combines the same five fields as equals with the multiply-by-31 scheme, counting null as
        // 0, so equal targets hash alike.
        result = (this.categoryId != null ? this.categoryId.hashCode() : 0);
        result = 31 * result + (this.locationId != null ? this.locationId.hashCode() : 0);
        result = 31 * result + (this.adType != null ? this.adType.hashCode() : 0);
        result = 31 * result + (this.filters != null ? this.filters.hashCode() : 0);
        result = 31 * result + (this.query != null ? this.query.hashCode() : 0);
        return result;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getFilters() {
        return filters;
    }

    public String getQuery() {
        return query;
    }

    public boolean hasCategoryId() {
        return this.categoryId != null;
    }

    public boolean hasLocationId() {
        return this.locationId != null;
    }

    public boolean hasAdType() {
        return this.adType != null;
    }

    /**
     * True only for a non-empty JSON string, which here means at least one filter was added.
     */
    public boolean hasFilters() {
        return StringUtils.isNotEmpty(this.filters);
    }

    /**
     * An empty query string counts as absent, unlike the null-only checks for the id and type
     * fields.
     */
    public boolean hasQuery() {
        return StringUtils.isNotEmpty(this.query);
    }

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.SERP;
    }

    /**
     * Collects parameters in any order and leaves unset fields null. build can be called more than
     * once, and each call serializes the filter list as it is at that moment.
     */
    static class Builder {

        private Integer categoryId;
        private Integer locationId;
        private AdType adType;
        private final List<Filter> filters = new ArrayList<Filter>();
        private String query;

        /**
         * Takes a primitive int, so once set the category is never null; leaving it unset is the
         * only way to get null.
         */
        Builder setCategoryId(final int categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        Builder setLocationId(final int locationId) {
            this.locationId = locationId;
            return this;
        }

        Builder setAdType(final AdType adType) {
            this.adType = adType;
            return this;
        }

        Builder addFilter(final Filter filter) {
            this.filters.add(filter);
            return this;
        }

        Builder setQuery(final String query) {
            this.query = query;
            return this;
        }

        SerpTarget build() {
            return new SerpTarget(this.categoryId, this.locationId, this.adType, this.filters, this.query);
        }

    }
}
