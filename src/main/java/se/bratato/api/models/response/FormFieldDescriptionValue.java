/*
 * Stored description value reusing the description field's Data holding its text.
 */
package se.bratato.api.models.response;

public class FormFieldDescriptionValue extends FormFieldValue {

    private AdFormFieldDescription.Data data;

    public AdFormFieldDescription.Data getData() {
        return data;
    }
}
