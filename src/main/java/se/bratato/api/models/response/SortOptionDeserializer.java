/*
 * Converts a JSON string to the sort field whose key matches it exactly.
 */
package se.bratato.api.models.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class SortOptionDeserializer implements JsonDeserializer<SortOption> {

    @Override
    public SortOption deserialize(final JsonElement json, final Type typeOfT,
                                  final JsonDeserializationContext context) {
        for (final SortOption sortOption : SortOption.values()) {
            if (sortOption.getKey().equals(json.getAsString())) {
                return sortOption;
            }
        }

        // An unmatched key, such as "name", yields null rather than an error, so callers must
        // allow for a null sort option.
        return null;
    }
}
