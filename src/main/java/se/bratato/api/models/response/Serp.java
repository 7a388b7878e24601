/*
 * One page of search results: the result ads, top ads, the filters and sort options on offer, and
 * the sort currently applied.
 */
package se.bratato.api.models.response;

import java.util.List;

public class Serp {

    private List<SimpleAd> results;
    private List<SimpleAd> topAds;
    private List<Filter> filters;
    private List<SortOption> sortOptions;
    private SortOption sortOption;
    private SortOrder sortOrder;

    public List<SimpleAd> getResults() {
        return results;
    }

    public List<SimpleAd> getTopAds() {
        return topAds;
    }

    /**
     * True only for a non-null, non-empty list, so null and an empty list both count as no top
     * ads.
     */
    public boolean hasTopAds() {
        return topAds != null && !topAds.isEmpty();
    }

    public List<Filter> getFilters() {
        return filters;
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
}
