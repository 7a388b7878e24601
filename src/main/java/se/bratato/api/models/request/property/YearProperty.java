/*
 * Immutable property of type "year" pairing a key with a nullable Integer value. Equality compares
 * key and value, treating null as equal only to null, and leaves out the type field since every
 * instance holds the same constant.
 */
package se.bratato.api.models.request.property;

public final class YearProperty implements Property {

    private final String type = "year";
    private final String key;
    private final Integer value;

    public YearProperty(String key, Integer value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof YearProperty)) {
                result = false;
            } else {
                YearProperty that = (YearProperty) o;
                if (key != null ? !key.equals(that.key) : that.key != null) {
                    result = false;
                } else if (value != null ? !value.equals(that.value) : that.value != null) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Key hash times 31 plus value hash, each null counting as 0.
        return (key != null ? key.hashCode() : 0) * 31 + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String getKey() {
        return key;
    }
}
