/*
 * Maps car-type keys to drawable resource ids for the MultiView spinner icons.
 */
package se.bratato.widget.multiview;

import com.efritin.R;

import se.bratato.widget.adform.KeyIndexMapper;

/**
 * Icons for MultiView spinner, representing car types
 */
public class CarTypeIcons implements KeyIndexMapper {

    /**
     * Returns a resource id, not an index. Unknown keys give 0, and a null key throws
     * NullPointerException from the string switch.
     */
    @Override public int indexOfKey(String key) {
        switch (key) {
            case "saloon": return R.drawable.ic_cartype_saloon;
            case "convertible": return R.drawable.ic_cartype_convertible;
            case "estate": return R.drawable.ic_cartype_estate;
            case "hatchback": return R.drawable.ic_cartype_hatchback;
            case "mpv": return R.drawable.ic_cartype_mpv;
            case "suv-4x4": return R.drawable.ic_cartype_suv;
            case "coupe-sports": return R.drawable.ic_cartype_coupe;
            default: return 0;
        }
    }
}
