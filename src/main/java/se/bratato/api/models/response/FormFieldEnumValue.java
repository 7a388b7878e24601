/*
 * Stored enum value reusing the enum field's Data with the selection.
 */
package se.bratato.api.models.response;

public class FormFieldEnumValue extends FormFieldValue {

    private AdFormFieldEnum.Data data;

    public AdFormFieldEnum.Data getData() {
        return data;
    }
}
