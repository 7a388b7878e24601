/*
 * Reads a subscription status from a JSON string by comparing it with each constant's status text.
 */
package se.bratato.api.models.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class SubscriptionStatusDeserializer implements JsonDeserializer<GetAccountSubscriptions.Subscription.Status> {

    @Override
    public GetAccountSubscriptions.Subscription.Status deserialize(final JsonElement json, final Type typeOfT,
                                                                   final JsonDeserializationContext context) {
        for (final GetAccountSubscriptions.Subscription.Status status
                : GetAccountSubscriptions.Subscription.Status.values()) {
            // Exact, case-sensitive match; when nothing matches, the loop ends and null is
            // returned, leaving no status.
            if (status.getStatus().equals(json.getAsString())) {
                return status;
            }
        }

        return null;
    }
}
