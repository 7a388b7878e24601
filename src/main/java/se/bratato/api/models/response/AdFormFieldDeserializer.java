/*
 * Gson adapter for the abstract AdFormField. deserialize reads the "type" string from the JSON
 * object and hands the same JSON back to the context with the matching concrete class, while
 * serialize writes through the object's runtime class.
 */
package se.bratato.api.models.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads a form field as the class its "type" names, and writes it with all the fields of its class.
 */
public class AdFormFieldDeserializer implements JsonDeserializer<AdFormField>, JsonSerializer<AdFormField> {

    @Override
    public AdFormField deserialize(final JsonElement json, final Type typeOfT,
                                   final JsonDeserializationContext context) {
        // Assigned exactly once by the switch; the default branch returns early, so it is always
        // set when used below.
        final Class<? extends AdFormField> fieldClass;
        // Throws instead of returning null when the element is not an object or lacks "type": get
        // returns null, and getAsString on that fails with a NullPointerException.
        switch (json.getAsJsonObject().get("type").getAsString()) {
            case "year":
                fieldClass = AdFormFieldYear.class;
                break;
            case "integer":
                fieldClass = AdFormFieldInteger.class;
                break;
            case "title":
                fieldClass = AdFormFieldTitle.class;
                break;
            case "text":
                fieldClass = AdFormFieldText.class;
                break;
            case "url":
                fieldClass = AdFormFieldUrl.class;
                break;
            case "contact_info":
                fieldClass = AdFormFieldContactInfo.class;
                break;
            case "measurement":
                fieldClass = AdFormFieldMeasurement.class;
                break;
            case "size":
                fieldClass = AdFormFieldSize.class;
                break;
            case "money":
                fieldClass = AdFormFieldMoney.class;
                break;
            case "money_range":
                fieldClass = AdFromFieldMoneyRange.class;
                break;
            case "enum":
                fieldClass = AdFormFieldEnum.class;
                break;
            case "multi":
                fieldClass = AdFormFieldMulti.class;
                break;
            case "tree":
                fieldClass = AdFormFieldTree.class;
                break;
            case "description":
                fieldClass = AdFormFieldDescription.class;
                break;
            case "date":
                fieldClass = AdFormFieldDate.class;
                break;
            case "location":
                fieldClass = AdFormFieldLocation.class;
                break;
            case "section_title":
                fieldClass = AdFormFieldSectionTitle.class;
                break;
            // An unknown type yields null rather than an error, so a list of fields can hold a
            // null element where such a field stood, and callers must skip it.
            default:
                return null;
        }
        // Passing the concrete class, not AdFormField, makes the context use that class's own
        // field mapping for the same JSON.
        return context.deserialize(json, fieldClass);
    }

    @Override
    public JsonElement serialize(final AdFormField src, final Type typeOfSrc,
                                 final JsonSerializationContext context) {
        // Serialising against the runtime class writes every field of the concrete subclass.
        return context.serialize(src, src.getClass());
    }
}
