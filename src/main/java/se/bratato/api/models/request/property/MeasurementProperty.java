/*
 * Holds a numeric measurement with its unit under the tag "measurement", with value equality and
 * hashing over tag, key, value and unit. The checks are nested, so the first mismatch fixes the
 * result at false. The value is a boxed Double and may be null.
 */
package se.bratato.api.models.request.property;

public final class MeasurementProperty implements Property {

    private final String type = "measurement";

    private final String key;

    /**
     * Boxed so that null can mean "no value"; it is compared with Double.equals rather than ==.
     */
    private final Double value;

    private final String unit;

    public MeasurementProperty(String key, Double value, String unit) {
        this.key = key;
        this.value = value;
        this.unit = unit;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof MeasurementProperty)) {
                result = false;
            } else {
                MeasurementProperty that = (MeasurementProperty) o;

                // Order of checks is key, tag, unit, then value; each inner check runs only when
                // the outer one passed.
                if (key != null ? key.equals(that.key) : that.key == null) {
                    if (type != null ? !type.equals(that.type) : that.type != null) {
                        result = false;
                    } else {
                        if (unit != null ? !unit.equals(that.unit) : that.unit != null) {
                            result = false;
                        } else {
                            // Double.equals compares bit patterns, so 0.0 and -0.0 are unequal
                            // while NaN equals NaN, unlike ==.
                            if (value != null ? !value.equals(that.value) : that.value != null) {
                                result = false;
                            }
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
        // Hash folds type, key, value, then unit; this order differs from the equals order but
        // covers the same four fields, so equal objects still hash alike.
        int typeHash = (type != null ? type.hashCode() : 0) * 31;
        int keyHash = ((key != null ? key.hashCode() : 0) + typeHash) * 31;
        return ((value != null ? value.hashCode() : 0) + keyHash) * 31 + (unit != null ? unit.hashCode() : 0);
    }

    @Override
    public String getKey() {
        return key;
    }
}
