/*
 * Turns a JSON filter object into one of three Filter subclasses, chosen by its "type" member, and
 * leaves the field mapping to Gson's context for that class. deserialize only forwards to
 * parseFilter.
 */
package se.bratato.activity.filter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import se.bratato.api.models.request.EnumFilter;
import se.bratato.api.models.request.Filter;
import se.bratato.api.models.request.MoneyFilter;
import se.bratato.api.models.request.NumericFilter;

public class RequestFilterDeserializer implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        return parseFilter(json, typeOfT, context);
    }

    public Filter parseFilter(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        // The input must be a JSON object carrying a string "type" member.
        String type = jsonObject.get("type").getAsString();

        Filter toReturn;

        switch (type) {
            case "numeric":
                toReturn = context.deserialize(json, NumericFilter.class);
                break;
            case "money":
                toReturn = context.deserialize(json, MoneyFilter.class);
                break;
            case "enum":
                toReturn = context.deserialize(json, EnumFilter.class);
                break;
            // An unknown type such as "range" yields null rather than an exception.
            default:
                toReturn = null;
        }

        return toReturn;

    }
}
