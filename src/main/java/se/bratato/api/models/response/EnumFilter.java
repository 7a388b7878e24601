/*
 * A filter whose choices are a list of Value entries, each with a key, a label and a count.
 * Equality and hashing go by content all the way down.
 */
package se.bratato.api.models.response;

import java.util.List;

public class EnumFilter extends Filter {

    private List<Value> values;

    public List<Value> getValues() {
        return values;
    }

    /**
     * Compares only values and never calls super.equals, so filters with equal value lists are
     * equal whatever their inherited fields hold.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof EnumFilter)) {
            result = false;
        } else {
            final EnumFilter that = (EnumFilter)o;
            if (values != null ? !values.equals(that.values) : that.values != null) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Delegates to List.hashCode, so the order of the values matters, as it does in equals.
        return values != null ? values.hashCode() : 0;
    }

    public static class Value {

        private String key;
        private String label;
        private Integer count;

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public Integer getCount() {
            return count;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (!(o instanceof Value)) {
                result = false;
            } else {
                final Value value = (Value)o;
                // Checks count first, then key and label, while hashCode folds key, label and
                // count. The order differs but the fields are the same, so equal values still hash
                // alike.
                if (count != null ? !count.equals(value.count) : value.count != null) {
                    result = false;
                } else if (key != null ? !key.equals(value.key) : value.key != null) {
                    result = false;
                } else if (label != null ? !label.equals(value.label) : value.label != null) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Example: key "a" (97), label null and count 2 give 97, then 3007, then 3007 * 31 + 2
            // = 93219.
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (label != null ? label.hashCode() : 0);
            result = 31 * result + (count != null ? count.hashCode() : 0);
            return result;
        }
    }
}
