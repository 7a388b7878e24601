/*
 * Converts GetCategories.Category.Type to and from JSON through its vertical string. Reading
 * matches the text against each constant's getVertical, and writing parses that vertical back into
 * a JsonElement.
 */
package se.bratato.api.models.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CategoryTypeDeserializer implements JsonDeserializer<GetCategories.Category.Type>,
        JsonSerializer<GetCategories.Category.Type> {

    @Override
    public GetCategories.Category.Type deserialize(final JsonElement json, final Type typeOfT,
                                 final JsonDeserializationContext context) {
        final GetCategories.Category.Type[] values = GetCategories.Category.Type.values();
        // A linear scan over every constant in declaration order; the first one whose vertical
        // equals the JSON text wins.
        for (final GetCategories.Category.Type type : values) {
            if (type.getVertical().equals(json.getAsString())) {
                return type;
            }
        }

        // Text that matches no vertical falls back to UN_KNOWN rather than failing.
        return GetCategories.Category.Type.UN_KNOWN;
    }

    @Override
    public JsonElement serialize(final GetCategories.Category.Type src,
                                 final Type typeOfSrc,
                                 final JsonSerializationContext context) {
        return new JsonParser().parse(src.getVertical());
    }
}
