/*
 * Description form field with optional minimum and maximum lengths, both boxed Integers that may
 * be null, and a Data holding the text.
 */
package se.bratato.api.models.response;

public class AdFormFieldDescription extends AdFormField {

    private Integer minimumLength, maximumLength;
    private Data data;

    public Integer getMinimumLength() {
        return minimumLength;
    }

    public Integer getMaximumLength() {
        return maximumLength;
    }

    public Data getData() {
        return data;
    }

    public void setData(final Data data) {
        this.data = data;
    }

    /**
     * Shallow: the clone keeps the same Data reference until setData gives it another.
     */
    @Override
    protected AdFormFieldDescription clone() throws CloneNotSupportedException {
        return (AdFormFieldDescription)super.clone();
    }

    public class Data {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
