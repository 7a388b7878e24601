/*
 * Stored text value reusing the text field's Data type.
 */
package se.bratato.api.models.response;

public class FormFieldTextValue extends FormFieldValue {

    private AdFormFieldText.Data data;

    public AdFormFieldText.Data getData() {
        return data;
    }
}
