/*
 * Gson adapter for the abstract FormFieldValue: reads the "type" string, picks the matching value
 * class among fourteen, and lets the context deserialize the same JSON as that class. The type
 * keys match those of AdFormFieldDeserializer except tree, location and section_title, which have
 * no value class here, so values of those types come back null.
 */
package se.bratato.api.models.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads a form field value as the class its "type" names.
 */
public class FormFieldValueDeserializer implements JsonDeserializer<FormFieldValue> {

    @Override
    public FormFieldValue deserialize(final JsonElement json, final Type typeOfT,
                                      final JsonDeserializationContext context) {
        final Class<? extends FormFieldValue> valueClass;
        // Fails with an exception, not null, when "type" is missing or the element is not an
        // object.
        switch (json.getAsJsonObject().get("type").getAsString()) {
            case "title":
                valueClass = FormFieldTitleValue.class;
                break;
            case "description":
                valueClass = FormFieldDescriptionValue.class;
                break;
            case "money":
                valueClass = FormFieldMoneyValue.class;
                break;
            case "enum":
                valueClass = FormFieldEnumValue.class;
                break;
            case "multi":
                valueClass = FormFieldMultiValue.class;
                break;
            case "text":
                valueClass = FormFieldTextValue.class;
                break;
            case "year":
                valueClass = FormFieldYearValue.class;
                break;
            case "contact_info":
                valueClass = FormFieldContactInfoValue.class;
                break;
            case "url":
                valueClass = FormFieldUrlValue.class;
                break;
            case "measurement":
                valueClass = FormFieldMeasurementValue.class;
                break;
            case "size":
                valueClass = FormFieldSizeValue.class;
                break;
            case "date":
                valueClass = FormFieldDateValue.class;
                break;
            case "integer":
                valueClass = FormFieldIntegerValue.class;
                break;
            case "money_range":
                valueClass = FormFieldMoneyRangeValue.class;
                break;
            // Unknown types produce null, so a list of values can hold null entries.
            default:
                return null;
        }
        // Uses the concrete class so the context applies that class's own field mapping.
        return context.deserialize(json, valueClass);
    }
}
