/*
 * Models a size field of an ad form: the units are offered as a List, and the entered size is kept
 * in Data as a String value plus a unit key.
 */
package se.bratato.api.models.response;

import java.util.List;

public class AdFormFieldSize extends AdFormField {

    private Data data;
    private List<Unit> units;

    public List<Unit> getUnits() {
        return units;
    }

    public Data getData() {
        return data;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    @Override
    protected AdFormFieldSize clone() throws CloneNotSupportedException {
        return (AdFormFieldSize)super.clone();
    }

    public class Unit {
        private String key, label;

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    }

    public class Data {
        /**
         * The size is text, not a number, so nothing here parses it or checks it against a range.
         */
        private String value;
        private String unit;

        public String getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }
    }
}
