/*
 * Describes a price: an amount, a currency, a unit and a negotiable flag under the tag "money".
 * Any of these may be null. equals walks the fields through nested checks, and the first mismatch
 * sets the result to false. hashCode covers the same six fields, so equal instances always share a
 * hash.
 */
package se.bratato.api.models.request.property;

/**
 * Represents a money property.
 */
public final class MoneyProperty implements Property {

    private final String type = "money";
    private final String key;
    /**
     * Boxed so it can be null; compared with Double.equals, so 0.0 and -0.0 count as different
     * amounts.
     */
    private final Double amount;
    private final String currency;
    private final String unit;
    /**
     * Three states: true, false, or null; null matches only null.
     */
    private final Boolean negotiable;

    public MoneyProperty(String key, Double amount, String currency, String unit, Boolean negotiable) {
        this.key = key;
        this.amount = amount;
        this.currency = currency;
        this.unit = unit;
        this.negotiable = negotiable;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof MoneyProperty)) {
                result = false;
            } else {
                MoneyProperty that = (MoneyProperty) o;
                // Checks run in the order amount, currency, key, negotiable, tag, unit. Each pass
                // descends one level, and each else branch at that depth records the failure.
                if (amount != null ? amount.equals(that.amount) : that.amount == null) {
                    if (currency != null ? currency.equals(that.currency) : that.currency == null) {
                        if (key != null ? key.equals(that.key) : that.key == null) {
                            if (negotiable != null ? negotiable.equals(that.negotiable) : that.negotiable == null) {
                                // The tag is a constant, so this branch never sets false between
                                // two instances; unit is the last real check.
                                if (type != null ? !type.equals(that.type) : that.type != null) {
                                    result = false;
                                } else {
                                    if (unit != null ? !unit.equals(that.unit) : that.unit != null) {
                                        result = false;
                                    }
                                }
                            } else {
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    } else {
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
        // Hash order is type, key, amount, currency, unit, negotiable, each step multiplying by
        // 31, with 0 for nulls.
        int typeHash = (type != null ? type.hashCode() : 0) * 31;
        int keyHash = ((key != null ? key.hashCode() : 0) + typeHash) * 31;
        int amountHash = ((amount != null ? amount.hashCode() : 0) + keyHash) * 31;
        int currencyHash = ((currency != null ? currency.hashCode() : 0) + amountHash) * 31;

        // Boolean.hashCode gives 1231 for true and 1237 for false. Two instances that differ only
        // in negotiable, true against null, therefore differ in hash by 1231.
        return ((unit != null ? unit.hashCode() : 0) + currencyHash) * 31 + (negotiable != null ? negotiable.hashCode() :
                0);
    }

    @Override
    public String getKey() {
        return key;
    }
}
