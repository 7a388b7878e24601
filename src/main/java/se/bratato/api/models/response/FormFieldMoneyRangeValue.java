/*
 * Stored money-range value reusing the Data type of AdFromFieldMoneyRange.
 */
package se.bratato.api.models.response;

public class FormFieldMoneyRangeValue extends FormFieldValue {

    private AdFromFieldMoneyRange.Data data;

    public AdFromFieldMoneyRange.Data getData() {
        return data;
    }
}
