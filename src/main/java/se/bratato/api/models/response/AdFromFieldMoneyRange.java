/*
 * Models a money-range field of an ad form: the currencies and units to choose from, the labels
 * and limits for the two ends, and the entered floor and ceiling in Data. This class and its
 * nested Unit, Currency and Data define value equality, so the whole structure compares by
 * content. The outer equals reaches each nested equals through null-safe field checks and
 * Arrays.equals, and hashCode is built from the same fields, so equal objects hash alike.
 */
package se.bratato.api.models.response;

import java.util.Arrays;

public class AdFromFieldMoneyRange extends AdFormField {

    private Data data;
    private Currency[] currencies;
    private Unit[] units;
    private String floorLabel, ceilingLabel;
    /**
     * The limits for the range; boxed so they can be null, and compared with Integer.equals in
     * equals.
     */
    private Integer minimum, maximum;

    public Data getData() {
        return data;
    }

    public Currency[] getCurrencies() {
        return currencies;
    }

    public Unit[] getUnits() {
        return units;
    }

    public String getFloorLabel() {
        return floorLabel;
    }

    public String getCeilingLabel() {
        return ceilingLabel;
    }

    public Integer getMinimum() {
        return minimum;
    }

    public Integer getMaximum() {
        return maximum;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    @Override
    protected AdFromFieldMoneyRange clone() throws CloneNotSupportedException {
        return (AdFromFieldMoneyRange)super.clone();
    }

    @Override
    public boolean equals(final Object o) {
        // Starts true, and each branch below can only clear it, so the first differing field
        // decides the result and later fields are not checked.
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof AdFromFieldMoneyRange)) {
            // Also reached for null, since instanceof is false for null; an instance of a subclass
            // passes the test above.
            result = false;
        } else {
            final AdFromFieldMoneyRange that = (AdFromFieldMoneyRange)o;
            // Fields inherited from AdFormField take no part here: two range fields whose own
            // seven fields are equal are equal whatever the superclass holds.
            if (data != null ? !data.equals(that.data) : that.data != null) {
                result = false;
            } else if (!Arrays.equals(currencies, that.currencies)) {
                // Arrays.equals compares element by element with Currency.equals, so two distinct
                // arrays holding equal currencies in the same order match, and two null arrays
                // also match.
                result = false;
            } else if (!Arrays.equals(units, that.units)) {
                result = false;
            } else if (floorLabel != null ? !floorLabel.equals(that.floorLabel) : that.floorLabel != null) {
                result = false;
            } else if (ceilingLabel != null ? !ceilingLabel.equals(that.ceilingLabel) : that.ceilingLabel != null) {
                result = false;
            } else if (minimum != null ? !minimum.equals(that.minimum) : that.minimum != null) {
                result = false;
            } else if (maximum != null ? !maximum.equals(that.maximum) : that.maximum != null) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Folds the same seven fields that equals uses, multiplying by 31 before each addition and
        // counting null as 0. For example, with only floorLabel "a" (hash 97) set, the result is
        // 97, then 3007, 93217 and 2889727 after the last three steps. Int overflow wraps
        // silently.
        int result = data != null ? data.hashCode() : 0;
        result = 31 * result + Arrays.hashCode(currencies);
        result = 31 * result + Arrays.hashCode(units);
        result = 31 * result + (floorLabel != null ? floorLabel.hashCode() : 0);
        result = 31 * result + (ceilingLabel != null ? ceilingLabel.hashCode() : 0);
        result = 31 * result + (minimum != null ? minimum.hashCode() : 0);
        result = 31 * result + (maximum != null ? maximum.hashCode() : 0);
        return result;
    }

    /**
     * Inner class. Its equals uses instanceof Unit, which ignores the enclosing instance, so units
     * from two different range fields compare equal when key and label match.
     */
    public class Unit {
        private String key, label;

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (!(o instanceof Unit)) {
                result = false;
            } else {
                final Unit unit = (Unit)o;
                if (key != null ? !key.equals(unit.key) : unit.key != null) {
                    result = false;
                } else if (label != null ? !label.equals(unit.label) : unit.label != null) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Example: key "a" (97) and label null give 97 * 31 + 0 = 3007.
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (label != null ? label.hashCode() : 0);
            return result;
        }
    }

    /**
     * Compared by key, code and label in that order; equal currencies hash alike because hashCode
     * folds the same three fields.
     */
    public class Currency {
        private String key;
        private String code;
        private String label;

        public String getKey() {
            return key;
        }

        public String getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (!(o instanceof Currency)) {
                result = false;
            } else {
                final Currency currency = (Currency)o;
                if (key != null ? !key.equals(currency.key) : currency.key != null) {
                    result = false;
                } else if (code != null ? !code.equals(currency.code) : currency.code != null) {
                    result = false;
                } else if (label != null ? !label.equals(currency.label) : currency.label != null) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (code != null ? code.hashCode() : 0);
            result = 31 * result + (label != null ? label.hashCode() : 0);
            return result;
        }
    }

    /**
     * The entered range: the currency and unit keys plus the floor and ceiling amounts, each of
     * which can be null.
     */
    public class Data {
        private String currency;
        private String unit;
        private Integer floor;
        private Integer ceiling;

        public String getCurrency() {
            return currency;
        }

        public String getUnit() {
            return unit;
        }

        public Integer getFloor() {
            return floor;
        }

        public Integer getCeiling() {
            return ceiling;
        }

        /**
         * Checks currency, unit, floor and ceiling in that order and stops at the first mismatch;
         * a null field matches only null.
         */
        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (!(o instanceof Data)) {
                result = false;
            } else {
                final Data data = (Data)o;
                if (currency != null ? !currency.equals(data.currency) : data.currency != null) {
                    result = false;
                } else if (unit != null ? !unit.equals(data.unit) : data.unit != null) {
                    result = false;
                } else if (floor != null ? !floor.equals(data.floor) : data.floor != null) {
                    result = false;
                } else if (ceiling != null ? !ceiling.equals(data.ceiling) : data.ceiling != null) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            int result = currency != null ? currency.hashCode() : 0;
            result = 31 * result + (unit != null ? unit.hashCode() : 0);
            result = 31 * result + (floor != null ? floor.hashCode() : 0);
            result = 31 * result + (ceiling != null ? ceiling.hashCode() : 0);
            return result;
        }
    }
}
