/*
 * Stored date value reusing the date field's Data type.
 */
package se.bratato.api.models.response;

public class FormFieldDateValue extends FormFieldValue {

    private AdFormFieldDate.Data data;

    public AdFormFieldDate.Data getData() {
        return data;
    }
}
