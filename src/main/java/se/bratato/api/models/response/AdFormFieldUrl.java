/*
 * URL form field carrying a Data with one string value; clone is shallow, so the copy shares that
 * Data until setData replaces it.
 */
package se.bratato.api.models.response;

public class AdFormFieldUrl extends AdFormField {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    @Override
    protected AdFormFieldUrl clone() throws CloneNotSupportedException {
        return (AdFormFieldUrl)super.clone();
    }

    public class Data {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
