/*
 * Stored size value reusing the size field's Data type.
 */
package se.bratato.api.models.response;

public class FormFieldSizeValue extends FormFieldValue {

    private AdFormFieldSize.Data data;

    public AdFormFieldSize.Data getData() {
        return data;
    }
}
