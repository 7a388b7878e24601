/*
 * Stored money value reusing the money field's Data type.
 */
package se.bratato.api.models.response;

public class FormFieldMoneyValue extends FormFieldValue {

    private AdFormFieldMoney.Data data;

    public AdFormFieldMoney.Data getData() {
        return data;
    }
}
