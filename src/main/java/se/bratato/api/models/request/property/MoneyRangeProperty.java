/*
 * Holds a price range: int floor and ceiling bounds, a currency and a unit under the tag
 * "money_range". It has value equality and a matching hash. The constructor accepts any two ints,
 * so floor may exceed ceiling. The bounds are primitives and cannot be null, while the strings may
 * be.
 */
package se.bratato.api.models.request.property;

/**
 * Represents a money range property.
 */
public final class MoneyRangeProperty implements Property {

    private final String type = "money_range";
    private final String key;
    private final int floor;
    private final int ceiling;
    private final String currency;
    private final String unit;

    public MoneyRangeProperty(String key, int floor, int ceiling, String currency, String unit) {
        this.key = key;
        this.floor = floor;
        this.ceiling = ceiling;
        this.currency = currency;
        this.unit = unit;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        // isEqual stays false unless the argument is the same object or every field matches.
        // result only tracks the string-field checks inside the bounds test.
        boolean isEqual = false;
        if (this == o) {
            isEqual = true;
        } else if (o instanceof MoneyRangeProperty) {
            MoneyRangeProperty that = (MoneyRangeProperty) o;
            // The primitive bounds are compared first with ==; a mismatch skips every string check
            // and leaves isEqual false.
            if (floor == that.floor && ceiling == that.ceiling) {
                if (type != null ? !type.equals(that.type) : that.type != null) {
                    result = false;
                } else {
                    if (key != null ? !key.equals(that.key) : that.key != null) {
                        result = false;
                    } else {
                        if (currency != null ? !currency.equals(that.currency) : that.currency != null) {
                            result = false;
                        } else {
                            if (unit != null ? !unit.equals(that.unit) : that.unit != null) {
                                result = false;
                            }
                        }
                    }
                }
                // Copies the outcome of the tag, key, currency and unit checks, which ran in that
                // order.
                isEqual = result;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        int typeHash = (type != null ? type.hashCode() : 0) * 31;
        int keyHash = ((key != null ? key.hashCode() : 0) + typeHash) * 31;
        int currencyHash = ((currency != null ? currency.hashCode() : 0) + keyHash) * 31;

        // The bounds enter last, floor before ceiling, so swapping them changes the hash. Floor 1
        // with ceiling 2 adds 1 * 31 + 2 = 33, while floor 2 with ceiling 1 adds 63.
        return (((unit != null ? unit.hashCode() : 0) + currencyHash) * 31 + floor) * 31 + ceiling;
    }

    @Override
    public String getKey() {
        return key;
    }
}
