/*
 * Converts Rejection.Reason values to and from JSON strings through Gson's adapter interfaces,
 * using each constant's key. Reading scans every constant for an exact key match and falls back to
 * UN_KNOWN; writing parses the key into a JSON element.
 */
package se.bratato.api.models.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SimpleAdRejectionReasonDeserializer implements JsonDeserializer<SimpleAd.Rejection.Reason>,
  JsonSerializer<SimpleAd.Rejection.Reason> {

  @Override
  public SimpleAd.Rejection.Reason deserialize(
    JsonElement jsonElement, Type type,
    JsonDeserializationContext jsonDeserializationContext
  ) {

    for (SimpleAd.Rejection.Reason reason : SimpleAd.Rejection.Reason.values()) {
      // The comparison is exact and case-sensitive.
      if (reason.getKey().equals(jsonElement.getAsString())) {
        return reason;
      }
    }
    return SimpleAd.Rejection.Reason.UN_KNOWN;
  }

  @Override
  public JsonElement serialize(
    SimpleAd.Rejection.Reason reason, Type type,
    JsonSerializationContext jsonSerializationContext
  ) {
    return new JsonParser().parse(reason.getKey());
  }
}
