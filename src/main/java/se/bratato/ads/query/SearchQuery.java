/*
 * Holds the full state of one ad search: sort choices, layout, expanded display, category, ad
 * types, keyword and location. Every field is set only by the constructor and read through plain
 * getters, so an instance acts as a fixed value once built. equals and hashCode cover all ten
 * fields, letting two queries with the same settings compare equal.
 */
package se.bratato.ads.query;

import java.util.List;

import se.bratato.api.models.AdType;
import se.bratato.api.models.response.LayoutType;
import se.bratato.api.models.response.SortOption;
import se.bratato.api.models.response.SortOrder;

public class SearchQuery {

    /**
     * Kept as passed in; equals compares it with List.equals, so the same options in a different
     * order make the queries unequal.
     */
    private List<SortOption> sortOptions;
    private SortOption sortOption;
    private SortOrder sortOrder;
    private LayoutType layout;
    private boolean expanded;
    private Integer categoryId;
    private AdType adType;
    private String keyword;
    private String location;
    private AdType secondaryAdType;

    public SearchQuery(List<SortOption> sortOptions, SortOption sortOption, SortOrder sortOrder, LayoutType layout,
                       boolean expanded, Integer categoryId, AdType adType, String keyword, String location,
                       AdType secondaryAdType) {
        this.sortOptions = sortOptions;
        this.sortOption = sortOption;
        this.sortOrder = sortOrder;
        this.layout = layout;
        this.expanded = expanded;
        this.categoryId = categoryId;
        this.adType = adType;
        this.keyword = keyword;
        this.location = location;
        this.secondaryAdType = secondaryAdType;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public SortOption getSortOption() {
        return sortOption;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public LayoutType getLayout() {
        return layout;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Null is the only value reported as absent; hasAdType applies the same test to adType.
     */
    public boolean hasCategoryId() {
        return categoryId != null;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public boolean hasAdType() {
        return adType != null;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getLocation() {
        return location;
    }

    public AdType getSecondaryAdType() {
        return secondaryAdType;
    }

    @Override
    public boolean equals(Object o) {
        // Starts false so any object that is neither this instance nor a SearchQuery, including
        // null, yields false.
        boolean equal = false;
        if (this == o) {
            equal = true;
        } else if (o instanceof SearchQuery) {
            SearchQuery that = (SearchQuery) o;
            // Sort option, sort order, layout and both ad types are compared with ==, so the same
            // instance is required; the list, category id, keyword and location use equals, with
            // null matching only null.
            equal =
                    expanded == that.expanded
                    && ((sortOptions != null) ? sortOptions.equals(that.sortOptions) : (that.sortOptions == null))
                    && sortOption == that.sortOption
                    && sortOrder == that.sortOrder
                    && layout == that.layout
                    && ((categoryId != null) ? categoryId.equals(that.categoryId) : (that.categoryId == null))
                    && adType == that.adType
                    && ((keyword != null) ? keyword.equals(that.keyword) : (that.keyword == null))
                    && ((location != null) ? location.equals(that.location) : (that.location == null))
                    && secondaryAdType == that.secondaryAdType;
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Combines the same ten fields as equals, each null contributing 0 and expanded
        // contributing 1 or 0, so equal queries get equal hashes.
        int result = (sortOptions != null) ? sortOptions.hashCode() : 0;
        result = 31 * result + ((sortOption != null) ? sortOption.hashCode() : 0);
        result = 31 * result + ((sortOrder != null) ? sortOrder.hashCode() : 0);
        result = 31 * result + ((layout != null) ? layout.hashCode() : 0);
        result = 31 * result + (expanded ? 1 : 0);
        result = 31 * result + ((categoryId != null) ? categoryId.hashCode() : 0);
        result = 31 * result + ((adType != null) ? adType.hashCode() : 0);
        result = 31 * result + ((keyword != null) ? keyword.hashCode() : 0);
        result = 31 * result + ((location != null) ? location.hashCode() : 0);
        result = 31 * result + ((secondaryAdType != null) ? secondaryAdType.hashCode() : 0);

        return result;
    }
}
