/*
 * Stored multi value reusing the multi field's Data type.
 */
package se.bratato.api.models.response;

public class FormFieldMultiValue extends FormFieldValue {

    private AdFormFieldMulti.Data data;

    public AdFormFieldMulti.Data getData() {
        return data;
    }
}
