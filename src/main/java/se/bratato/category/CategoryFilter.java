/*
 * Defines a fixed set of filters, each pairing an ad type with a title string and optional child
 * category ids read from app resources. Each filter starts with a negative category id taken from
 * its position, and this id can be overwritten. The static lookups scan all values to map ids to
 * ad types, to collect ids for an ad type or to test membership of a child id.
 */
package se.bratato.category;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;

import se.bratato.BratatoApplication;
import se.bratato.api.models.AdType;

enum CategoryFilter {
    SELL(AdType.FOR_SALE, null, R.string.category_filter_sell),
    OFFER_PROPERTY(AdType.FOR_RENT, null, R.string.category_filter_offer_property),
    /**
     * Child ids are read from resources when the enum is first initialised, so the application
     * context must already be set by then.
     */
    JOB(AdType.FOR_SALE,
            BratatoApplication.appContext.getResources().getIntArray(R.array.filter_job_child_ids),
            R.string.category_filter_job),
    BUY(AdType.TO_BUY, null, R.string.category_filter_buy),
    RENT(AdType.TO_RENT, null, R.string.category_filter_rent);

    private final AdType adType;
    private final int[] childIds;
    private final int titleRes;
    /**
     * Mutable and shared app-wide, since enum constants are singletons. Starting values: SELL -1,
     * OFFER_PROPERTY -2, JOB -3, BUY -4, RENT -5.
     */
    private int categoryId = -ordinal() - 1;

    CategoryFilter(AdType adType, int[] childIds, int titleRes) {
        this.adType = adType;
        this.childIds = childIds;
        this.titleRes = titleRes;
    }

    boolean hasChildIds() {
        return childIds != null;
    }

    AdType getAdType() {
        return adType;
    }

    int[] getChildIds() {
        return childIds;
    }

    int getTitleRes() {
        return titleRes;
    }

    int getCategoryId() {
        return categoryId;
    }

    void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    boolean hasMultipleChildIds() {
        return childIds != null && childIds.length > 1;
    }

    /**
     * Returns the first match, or null. Once setCategoryId has replaced an id, the old negative id
     * no longer matches.
     */
    static AdType findAdTypeById(int findId) {
        for (CategoryFilter filter : values()) {
            if (filter.getCategoryId() == findId) {
                return filter.getAdType();
            }
        }

        return null;
    }

    /**
     * SELL and JOB share FOR_SALE, so FOR_SALE yields two ids, e.g. [-1, -3] before any override.
     */
    static List<Integer> getCategoryIds(AdType adType) {
        List<Integer> ids = new ArrayList<>();
        for (CategoryFilter filter : values()) {
            if (filter.getAdType() == adType) {
                ids.add(filter.getCategoryId());
            }
        }
        return ids;
    }

    /**
     * True when any filter's child id array holds the id; filters without child ids are skipped.
     */
    static boolean containsChildId(int toFind) {
        for (CategoryFilter filter : values()) {
            if (filter.hasChildIds() && org.apache.commons.lang3.ArrayUtils.contains(filter.getChildIds(), toFind)) {
                return true;
            }
        }
        return false;
    }
}
