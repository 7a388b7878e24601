/*
 * Contact-info form field carrying a Data with one string value. The clone is shallow, so it
 * shares the same Data object until setData replaces it.
 */
package se.bratato.api.models.response;

public class AdFormFieldContactInfo extends AdFormField {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    @Override
    protected AdFormFieldContactInfo clone() throws CloneNotSupportedException {
        return (AdFormFieldContactInfo)super.clone();
    }

    public class Data {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
