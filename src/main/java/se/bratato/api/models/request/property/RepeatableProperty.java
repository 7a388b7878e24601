/*
 * Groups property lists under a section key, with each inner list forming one repeated group.
 * Unlike the property types it is mutable: the setters replace the fields in place. Equality and
 * hashing use List.equals and List.hashCode, which are order-sensitive and element-wise. Each
 * element is judged by its own Property equals, so integer and location properties match only by
 * identity.
 */
package se.bratato.api.models.request.property;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a section holding lists of properties.
 */
public class RepeatableProperty {

    private String sectionKey;
    /**
     * Starts as an empty ArrayList, so the getter returns a usable list until setSectionProperties
     * replaces it, possibly with null.
     */
    private List<List<Property>> sectionProperties = new ArrayList<>();

    public void setSectionKey(String key) {
        this.sectionKey = key;
    }

    public void setSectionProperties(List<List<Property>> propertyList) {
        // Keeps the caller's list by reference; the getter hands back the same instance, so edits
        // through either side show up in equals and hashCode.
        this.sectionProperties = propertyList;
    }

    public List<List<Property>> getSectionProperties() {
        return sectionProperties;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof RepeatableProperty)) {
                result = false;
            } else {
                RepeatableProperty that = (RepeatableProperty) o;
                if (sectionKey != null ? sectionKey.equals(that.sectionKey) : that.sectionKey == null) {
                    // Outer and inner lists are compared position by position, so the same groups
                    // in a different order are unequal.
                    if (sectionProperties != null ? !sectionProperties.equals(that.sectionProperties) :
                            that.sectionProperties != null) {
                        result = false;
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
        // Formula is sectionKey hash * 31 + list hash, with 0 for nulls; a fresh instance with no
        // key set hashes to 1, the hash of an empty list.
        return (sectionKey != null ? sectionKey.hashCode() : 0) * 31 + (sectionProperties != null ?
                sectionProperties.hashCode() : 0);
    }
}
