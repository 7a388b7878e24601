/*
 * Sort directions; SerializedName lets Gson read asc and desc, and getKey gives the same string
 * back.
 */
package se.bratato.api.models.response;

import com.google.gson.annotations.SerializedName;

public enum SortOrder {
    @SerializedName("asc")
    ASC("asc"),

    @SerializedName("desc")
    DESC("desc");

    private final String key;

    SortOrder(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
