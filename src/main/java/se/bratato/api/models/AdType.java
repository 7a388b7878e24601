/*
 * Maps the four ad kinds to their string keys, which Gson reads and writes through the
 * SerializedName annotations.
 */
package se.bratato.api.models;

import com.google.gson.annotations.SerializedName;

public enum AdType {
    @SerializedName("for_sale")
    FOR_SALE("for_sale"),

    @SerializedName("for_rent")
    FOR_RENT("for_rent"),

    @SerializedName("to_buy")
    TO_BUY("to_buy"),

    @SerializedName("to_rent")
    TO_RENT("to_rent");

    private final String key;

    AdType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Scans values() in declaration order and returns the match, or null for an unknown or null
     * key.
     */
    public static AdType getAdType(String key) {
        for (AdType adType : values()) {
            if (adType.key.equals(key)) {
                return adType;
            }
        }
        return null;
    }
}
