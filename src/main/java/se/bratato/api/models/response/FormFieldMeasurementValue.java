/*
 * Stored measurement value whose data uses the measurement field's Data type.
 */
package se.bratato.api.models.response;

public class FormFieldMeasurementValue extends FormFieldValue {

    private AdFormFieldMeasurement.Data data;

    public AdFormFieldMeasurement.Data getData() {
        return data;
    }
}
