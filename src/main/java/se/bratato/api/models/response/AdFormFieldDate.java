/*
 * Date form field with minimum and maximum bounds kept as strings and a Data holding the current
 * string value.
 */
package se.bratato.api.models.response;

public class AdFormFieldDate extends AdFormField {

    private String minimumDate, maximumDate;
    private Data data;

    public String getMinimumDate() {
        return minimumDate;
    }

    public String getMaximumDate() {
        return maximumDate;
    }

    public Data getData() {
        return data;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    /**
     * Shallow copy: the clone shares this Data instance, so give it its own through setData if the
     * two must differ.
     */
    @Override
    protected AdFormFieldDate clone() throws CloneNotSupportedException {
        return (AdFormFieldDate)super.clone();
    }

    public class Data {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
