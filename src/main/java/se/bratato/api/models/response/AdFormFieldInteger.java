/*
 * Integer form field with optional bounds and a Data holding the value; minimum, maximum and value
 * are all boxed Integers, so each may be null.
 */
package se.bratato.api.models.response;

public class AdFormFieldInteger extends AdFormField {

    private Integer minimum, maximum;
    private Data data;

    public Integer getMinimum() {
        return minimum;
    }

    public Integer getMaximum() {
        return maximum;
    }

    public Data getData() {
        return data;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    /**
     * Shallow copy that shares Data with the original.
     */
    @Override
    protected AdFormFieldInteger clone() throws CloneNotSupportedException {
        return (AdFormFieldInteger)super.clone();
    }

    public class Data {
        private Integer value;

        public Integer getValue() {
            return value;
        }
    }
}
