/*
 * Lists the seller-type filter choices, each tied to the string resource id of its title.
 */
package se.bratato.activity.filter;

import com.efritin.R;

public enum SellerType {

    ALL(R.string.filter_seller_type_all),
    MEMBER(R.string.filter_seller_type_member);

    private final int titleResId;

    SellerType(int titleResId) {
        this.titleResId = titleResId;
    }

    int getTitleResId() {
        return titleResId;
    }

}
