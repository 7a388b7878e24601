/*
 * Pairs a string key and value under the fixed type tag "contact_info", with null-tolerant value
 * equality and a matching hash. Every instance holds the same tag constant, so equality comes down
 * to key and value.
 */
package se.bratato.api.models.request.property;

/**
 * Represents a contact_info property.
 */
public final class ContactInfoProperty implements Property {

    /**
     * Constant tag; it still takes part in equals and hashCode alongside key and value.
     */
    private final String type = "contact_info";
    private final String key;
    private final String value;

    public ContactInfoProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof ContactInfoProperty)) {
                result = false;
            } else {
                ContactInfoProperty that = (ContactInfoProperty) o;
                // Key is compared first, and a key mismatch returns false without reading value;
                // null keys match only null keys.
                if (key != null ? key.equals(that.key) : that.key == null) {
                    if (type != null ? !type.equals(that.type) : that.type != null) {
                        result = false;
                    } else {
                        if (value != null ? !value.equals(that.value) : that.value != null) {
                            result = false;
                        }
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hash is (tag hash * 31 + key hash) * 31 + value hash, with 0 for nulls. For example, two
        // instances with equal keys whose values are null and "a" differ by exactly 97, the hash
        // of "a".
        int typeHash = (type != null ? type.hashCode() : 0) * 31;
        return ((key != null ? key.hashCode() : 0) + typeHash) * 31 + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
