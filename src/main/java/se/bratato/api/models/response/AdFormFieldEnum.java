/*
 * Enum form field: an array of selectable values, each with a key and a label, plus a Data holding
 * the selected value as a string.
 */
package se.bratato.api.models.response;

public class AdFormFieldEnum extends AdFormField {

    private Value[] values;
    private Data data;

    public Value[] getValues() {
        return values;
    }

    public Data getData() {
        return data;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    /**
     * Shallow: the clone shares the values array and the Data with the original.
     */
    @Override
    protected AdFormFieldEnum clone() throws CloneNotSupportedException {
        return (AdFormFieldEnum)super.clone();
    }

    public class Data {
        private String value;

        public String getValue() {
            return value;
        }
    }

    public class Value {
        private String key, label;

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    }
}
