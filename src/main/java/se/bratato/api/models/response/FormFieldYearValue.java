/*
 * A form field value whose payload is the year field's data object.
 */
package se.bratato.api.models.response;

public class FormFieldYearValue extends FormFieldValue {

    private AdFormFieldYear.Data data;

    public AdFormFieldYear.Data getData() {
        return data;
    }
}
