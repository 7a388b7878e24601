/*
 * Stored integer value reusing the integer field's Data with a nullable Integer.
 */
package se.bratato.api.models.response;

public class FormFieldIntegerValue extends FormFieldValue {

    private AdFormFieldInteger.Data data;

    public AdFormFieldInteger.Data getData() {
        return data;
    }
}
