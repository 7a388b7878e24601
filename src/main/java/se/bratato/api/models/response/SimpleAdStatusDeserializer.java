/*
 * Turns a JSON string into a SimpleAd status by checking it against each status key, falling back
 * to UN_KNOWN for any key not listed.
 */
package se.bratato.api.models.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class SimpleAdStatusDeserializer implements JsonDeserializer<SimpleAd.Status> {

    @Override
    public SimpleAd.Status deserialize(final JsonElement json, final Type typeOfT,
                                       final JsonDeserializationContext context) {
        for (final SimpleAd.Status status : SimpleAd.Status.values()) {
            // Exact, case-sensitive comparison of the key with the JSON string.
            if (status.getKey().equals(json.getAsString())) {
                return status;
            }
        }

        return SimpleAd.Status.UN_KNOWN;
    }
}
