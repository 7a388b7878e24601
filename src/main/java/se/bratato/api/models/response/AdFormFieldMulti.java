/*
 * Models a multiple-choice ad form field: values gives the key and label of each option, and Data
 * holds the chosen entries as a String array.
 */
package se.bratato.api.models.response;

public class AdFormFieldMulti extends AdFormField {

    private Data data;

    private Value[] values;

    public Value[] getValues() {
        return values;
    }

    public Data getData() {
        return data;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    @Override
    protected AdFormFieldMulti clone() throws CloneNotSupportedException {
        return (AdFormFieldMulti)super.clone();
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

    public class Data {
        /**
         * An array, so more than one choice can be held; nothing here assigns it, so it stays null
         * unless filled from outside.
         */
        private String[] value;

        public String[] getValue() {
            return value;
        }
    }
}
