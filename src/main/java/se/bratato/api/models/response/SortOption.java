/*
 * The sort fields a serp offers, each with the key that is matched against JSON.
 */
package se.bratato.api.models.response;

public enum SortOption {
    DATE("date"), PRICE("price");

    private final String key;

    SortOption(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
