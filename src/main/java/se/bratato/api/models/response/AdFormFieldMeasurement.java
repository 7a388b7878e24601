/*
 * Holds a measurement field of an ad form: the bounds and decimal places for the number, the units
 * to choose from, and the entered value with its unit key in Data. Only data can be replaced from
 * outside, through setData.
 */
package se.bratato.api.models.response;

public class AdFormFieldMeasurement extends AdFormField {

    /**
     * Boxed types, so either bound can be null, and unboxing a null one throws
     * NullPointerException.
     */
    private Double minimum, maximum;
    private Integer decimalPlaces;

    private Unit[] units;
    private Data data;

    public Double getMinimum() {
        return minimum;
    }

    public Double getMaximum() {
        return maximum;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public Unit[] getUnits() {
        return units;
    }

    public Data getData() {
        return data;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    @Override
    protected AdFormFieldMeasurement clone() throws CloneNotSupportedException {
        return (AdFormFieldMeasurement)super.clone();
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
        private String unit;
        private Double value;

        public Double getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }
    }
}
