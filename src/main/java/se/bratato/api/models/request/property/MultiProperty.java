/*
 * Pairs a key with a set of string choices under the tag "multi", with value equality and a
 * matching hash. Comparison delegates to Set.equals, which by the Set contract checks membership
 * only, not iteration order or set implementation.
 */
package se.bratato.api.models.request.property;

import java.util.Set;

/**
 * Represents a multi property.
 */
public final class MultiProperty implements Property {

    private final String type = "multi";
    private final String key;
    /**
     * Stored by reference as passed in, so later changes to the caller's set change this object's
     * equals and hashCode too.
     */
    private final Set<String> value;

    public MultiProperty(String key, Set<String> value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof MultiProperty)) {
                result = false;
            } else {
                MultiProperty that = (MultiProperty) o;
                if (key != null ? key.equals(that.key) : that.key == null) {
                    if (type != null ? !type.equals(that.type) : that.type != null) {
                        result = false;
                    } else {
                        // Two sets with the same members in different orders compare equal here.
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
        int typeHash = (type != null ? type.hashCode() : 0) * 31;
        // Set.hashCode is the sum of its element hashes. For example, {"a", "b"} contributes 97 +
        // 98 = 195 whatever order it was built in.
        return ((key != null ? key.hashCode() : 0) + typeHash) * 31 + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String getKey() {
        return key;
    }
}
