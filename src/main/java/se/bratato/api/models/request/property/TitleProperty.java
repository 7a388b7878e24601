/*
 * Carries a key and a title string under the tag "title", with value equality and a matching hash.
 * A null key or value matches only another null.
 */
package se.bratato.api.models.request.property;

/**
 * Represents a title property.
 */
public final class TitleProperty implements Property {

    private final String type = "title";
    private final String key;
    private final String value;

    public TitleProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof TitleProperty)) {
                result = false;
            } else {
                TitleProperty that = (TitleProperty) o;
                // Key mismatch returns false straight away; the value comparison runs only after
                // keys and tags agree.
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
        // Equal key and value always give equal hashes, because the tag term is the same constant
        // for every instance.
        int typeHash = (type != null ? type.hashCode() : 0) * 31;
        return ((key != null ? key.hashCode() : 0) + typeHash) * 31 + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String getKey() {
        return key;
    }
}
