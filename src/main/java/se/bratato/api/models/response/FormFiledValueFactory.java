/*
 * Builds a filled-in copy of an ad form field by pairing a template field with a value object that
 * carries the same type string. The one static method compares both type strings, then switches on
 * that string to one case per supported field kind. Each case casts both arguments to their
 * concrete classes, clones the field and puts the value's data on the clone rather than on the
 * passed field. Every mismatch or clone failure ends in null rather than an exception, except for
 * the null and cast errors noted below.
 */
package se.bratato.api.models.response;

/**
 * Factory class that create a field with data based on original form and value of the field.
 */
public class FormFiledValueFactory {

    /**
     * Private so no instance is made; the class is used only through its static method.
     */
    private FormFiledValueFactory() {
    }

    /**
     * Method all field and data to create a new clone with data.
     *
     * @param field field clone
     * @param value value with data
     * @return AdFormField field with data
     */
    public static AdFormField getCloneFormFieldWithData(AdFormField field, FormFieldValue value) {
        // Stays null unless a case assigns it, so null comes back when the types differ, when the
        // type is not one of the listed cases, or when clone throws CloneNotSupportedException.
        AdFormField adFormField = null;

        // field, its type and value must all be non-null, or this line throws
        // NullPointerException; a value whose type is null just fails the test. Matching is exact
        // and case-sensitive, so "Title" does not match "title".
        if (field.getType().equals(value.getType())) {
            try {
                // Each case relies on the type string agreeing with the runtime classes: if field
                // reports "money" but is not an AdFormFieldMoney, or value is not a
                // FormFieldMoneyValue, the cast throws ClassCastException, which the catch below
                // does not take.
                switch (field.getType()) {
                    case "title": {
                        AdFormFieldTitle originalField = (AdFormFieldTitle) field;
                        FormFieldTitleValue originalValue = (FormFieldTitleValue) value;

                        // Cloning comes before setData so the data lands on the copy, not on the
                        // template the caller passed in.
                        AdFormFieldTitle cloneField = originalField.clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "description": {
                        AdFormFieldDescription originalField = (AdFormFieldDescription) field;
                        FormFieldDescriptionValue originalValue = (FormFieldDescriptionValue) value;

                        AdFormFieldDescription cloneField = originalField.clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "money": {
                        AdFormFieldMoney originalField = (AdFormFieldMoney) field;
                        FormFieldMoneyValue originalValue = (FormFieldMoneyValue) value;

                        AdFormFieldMoney cloneField = originalField.clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "enum": {
                        AdFormFieldEnum originalField = (AdFormFieldEnum) field;
                        FormFieldEnumValue originalValue = (FormFieldEnumValue) value;

                        AdFormFieldEnum cloneField = originalField.clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "multi": {
                        AdFormFieldMulti originalField = (AdFormFieldMulti) field;
                        FormFieldMultiValue originalValue = (FormFieldMultiValue) value;

                        AdFormFieldMulti cloneField = originalField.clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "text": {
                        AdFormFieldText originalField = (AdFormFieldText) field;
                        FormFieldTextValue originalValue = (FormFieldTextValue) value;

                        AdFormFieldText cloneField = originalField.clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "year": {
                        // From this case on, the field cast is written inline on the clone call,
                        // with the same effect as the separate variable used in the cases above.
                        FormFieldYearValue originalValue = (FormFieldYearValue) value;

                        AdFormFieldYear cloneField = ((AdFormFieldYear) field).clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "contact_info": {
                        FormFieldContactInfoValue originalValue = (FormFieldContactInfoValue) value;

                        AdFormFieldContactInfo cloneField = ((AdFormFieldContactInfo) field).clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "url": {
                        FormFieldUrlValue originalValue = (FormFieldUrlValue) value;

                        AdFormFieldUrl cloneField = ((AdFormFieldUrl) field).clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "measurement": {
                        FormFieldMeasurementValue originalValue = (FormFieldMeasurementValue) value;

                        AdFormFieldMeasurement cloneField = ((AdFormFieldMeasurement) field).clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "size": {
                        FormFieldSizeValue originalValue = (FormFieldSizeValue) value;

                        AdFormFieldSize cloneField = ((AdFormFieldSize) field).clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "date": {
                        FormFieldDateValue originalValue = (FormFieldDateValue) value;

                        AdFormFieldDate cloneField = ((AdFormFieldDate) field).clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    case "integer": {
                        FormFieldIntegerValue originalValue = (FormFieldIntegerValue) value;

                        AdFormFieldInteger cloneField = ((AdFormFieldInteger) field).clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                    // A new field kind needs its own case with both casts, the clone and setData;
                    // without one it falls through the switch and null is returned.
                    case "money_range": {
                        FormFieldMoneyRangeValue originalValue = (FormFieldMoneyRangeValue) value;

                        AdFromFieldMoneyRange cloneField = ((AdFromFieldMoneyRange) field).clone();
                        cloneField.setData(originalValue.getData());

                        adFormField = cloneField;
                        break;
                    }
                }
            } catch (CloneNotSupportedException ignored) {}
        }

        // Callers get null in every situation described above, so the result has to be checked
        // before use.
        return adFormField;
    }
}
