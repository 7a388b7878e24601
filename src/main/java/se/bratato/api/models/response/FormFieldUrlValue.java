/*
 * Stored URL value reusing the URL field's Data with its string.
 */
package se.bratato.api.models.response;

public class FormFieldUrlValue extends FormFieldValue {

    private AdFormFieldUrl.Data data;

    public AdFormFieldUrl.Data getData() {
        return data;
    }
}
