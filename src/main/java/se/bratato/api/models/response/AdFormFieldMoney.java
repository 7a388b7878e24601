/*
 * Describes a money field of an ad form: the currencies and units on offer, a negotiable setting,
 * and the entered amount in Data with its currency, unit and negotiable flag. Only data can be
 * replaced, through setData, and clone narrows the superclass copy to this type.
 */
package se.bratato.api.models.response;

public class AdFormFieldMoney extends AdFormField {

    private Data data;
    private Currency[] currencies;
    private Unit[] units;
    /**
     * Kept as a String here, while Data.negotiable is a Boolean; the two are separate fields and
     * nothing in this class links them.
     */
    private String negotiable;

    public Data getData() {
        return data;
    }

    public Currency[] getCurrencies() {
        return currencies;
    }

    public Unit[] getUnits() {
        return units;
    }

    public String getNegotiable() {
        return negotiable;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    @Override
    protected AdFormFieldMoney clone() throws CloneNotSupportedException {
        return (AdFormFieldMoney)super.clone();
    }

    /**
     * Inner class rather than static, so a Data instance exists only together with an enclosing
     * AdFormFieldMoney.
     */
    public class Data {
        private Double amount;
        private String currency;
        private String unit;
        private Boolean negotiable;

        public Double getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getUnit() {
            return unit;
        }

        public Boolean getNegotiable() {
            return negotiable;
        }
    }

    public class Unit {
        private String key;
        private String label;

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    }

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
    }
}
