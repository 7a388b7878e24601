/*
 * Maps each pickable sort to a string name, a sort field, a direction and a string resource for
 * its label. Entries can be looked up either by that name or by the pair of field and direction.
 */
package se.bratato.api.models.response;

import com.efritin.R;

/**
 * The ways to sort a serp that the user can pick: a sort option with an order and a label.
 */
public enum GetSortOption {
    DATE_DESC("date_desc", SortOption.DATE, SortOrder.DESC, R.string.sort_option_date_desc),
    PRICE_ASC("price_asc", SortOption.PRICE, SortOrder.ASC, R.string.sort_option_price_asc),
    PRICE_DESC("price_desc", SortOption.PRICE, SortOrder.DESC, R.string.sort_option_price_desc);

    /**
     * The lookup key for getGetSortOption(String); it differs from name(), which still gives the
     * constant name such as PRICE_ASC rather than "price_asc".
     */
    private final String name;
    private final SortOption sortOption;
    private final SortOrder order;
    private final int labelResourceId;

    GetSortOption(String name, SortOption sortOption, SortOrder order, int labelResourceId) {
        this.name = name;
        this.sortOption = sortOption;
        this.order = order;
        this.labelResourceId = labelResourceId;
    }

    public String getName() {
        return name;
    }

    public SortOption getSortOption() {
        return sortOption;
    }

    public SortOrder getOrder() {
        return order;
    }

    public int getLabelResourceId() {
        return labelResourceId;
    }

    /**
     * Linear scan over the stored names; an unknown name or null gives null instead of throwing,
     * e.g. "price_asc" gives PRICE_ASC while "price" gives null.
     */
    public static GetSortOption getGetSortOption(String name) {
        for (GetSortOption option : values()) {
            if (option.name.equals(name)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Matches field and direction by identity; a pair with no entry, such as DATE with ASC, gives
     * null.
     */
    public static GetSortOption getGetSortOption(SortOption sortOption, SortOrder order) {
        for (GetSortOption option : values()) {
            if (option.sortOption == sortOption && option.order == order) {
                return option;
            }
        }
        return null;
    }
}
