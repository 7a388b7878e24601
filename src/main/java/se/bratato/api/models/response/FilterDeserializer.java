/*
 * Gson adapter that picks EnumFilter, NumericFilter or MoneyFilter from the JSON "type" string and
 * lets the context deserialize the same JSON as that class; any other type gives null.
 */
package se.bratato.api.models.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads a serp filter as the class its "type" names.
 */
public class FilterDeserializer implements JsonDeserializer<Filter> {

    @Override
    public Filter deserialize(final JsonElement json, final Type typeOfT,
                              final JsonDeserializationContext context) {
        // A missing "type" member makes get return null, so getAsString throws; a non-object
        // element also throws.
        switch (json.getAsJsonObject().get("type").getAsString()) {
            case "enum":
                return context.deserialize(json, EnumFilter.class);
            case "numeric":
                return context.deserialize(json, NumericFilter.class);
            case "money":
                return context.deserialize(json, MoneyFilter.class);
            default:
                return null;
        }
    }
}
