/*
 * Stored title value reusing the title field's Data type.
 */
package se.bratato.api.models.response;

public class FormFieldTitleValue extends FormFieldValue {

    private AdFormFieldTitle.Data data;

    public AdFormFieldTitle.Data getData() {
        return data;
    }
}
