package se.bratato.api.models.response;

import com.efritin.R;

/**
 * The layouts a serp can be shown in; the constant names are the upper-cased layout keys.
 */
public enum LayoutType {
    CLASSIC("classic", R.string.serp_layout_classic),
    FLUID("fluid", R.string.serp_layout_fluid),
    SINGLE_COLUMN("single_column", R.string.serp_layout_single_column);

    private final String key;
    private final int labelResourceId;

    LayoutType(String key, int labelResourceId) {
        this.key = key;
        this.labelResourceId = labelResourceId;
    }

    public String getKey() {
        return key;
    }

    public int getLabelResourceId() {
        return labelResourceId;
    }
}
