/*
 * Maps an ad type and a category to a string resource id for its label. Both public methods share
 * resolveLabel and differ only in whether filter wording is wanted. That choice changes only the
 * to-buy label outside the services category.
 */
package se.bratato.ui;

import com.efritin.R;

import se.bratato.BratatoApplication;
import se.bratato.api.models.AdType;

public class AdTypeLabels {

    /**
     * Get the label string associated with the given ad type. The label for the ad type may be different depending on
     * the category.
     *
     * @param adType     The ad type
     * @param categoryId Category ID
     * @return The label string if there is one, otherwise 0.
     */
    public static int labelFor(AdType adType, int categoryId) {
        return resolveLabel(adType, categoryId, false);
    }

    /**
     * Get the label string associated with the given ad type to be used in a filter. The label for the ad type may be
     * different depending on the category.
     *
     * @param adType     The ad type
     * @param categoryId Category ID
     * @return The label string if there is one, otherwise 0.
     */
    public static int filterLabelFor(AdType adType, int categoryId) {
        return resolveLabel(adType, categoryId, true);
    }

    private static int resolveLabel(AdType adType, int categoryId, boolean useFilterText) {
        int labelSource = 0;
        // Ad types without a case leave the result 0. A null adType makes the switch throw
        // NullPointerException.
        switch (adType) {
            case FOR_SALE:
                // The services category id is read from app resources on every call, so appContext
                // must already be set.
                labelSource = (BratatoApplication.appContext.getResources().getInteger
                        (R.integer.category_id_services) == categoryId)
                        ? R.string.for_sale_services
                        : R.string.for_sale;
                break;
            case TO_BUY:
                // Services gets its own wording regardless of useFilterText. A non-services
                // category with useFilterText true gives to_buy_filter.
                labelSource = (BratatoApplication.appContext.getResources().getInteger
                        (R.integer.category_id_services) == categoryId)
                        ? R.string.to_buy_services
                        : (useFilterText ? R.string.to_buy_filter : R.string.to_buy);
                break;
            case FOR_RENT:
                labelSource = R.string.for_rent;
                break;
            case TO_RENT:
                labelSource = R.string.to_rent;
                break;
        }
        return labelSource;
    }
}
