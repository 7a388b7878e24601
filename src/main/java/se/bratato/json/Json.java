package se.bratato.json;

import android.os.Bundle;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import se.bratato.action.Action;
import se.bratato.action.ActionTypeAdapter;
import se.bratato.api.models.response.CategoryTypeDeserializer;
import se.bratato.api.models.response.Filter;
import se.bratato.api.models.response.FilterDeserializer;
import se.bratato.api.models.response.GetCategories;

/**
 * Unified interface for serializing json data.
 */
public final class Json {
    private static final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(se.bratato.api.models.request.Filter.class, new se.bratato.activity.filter.RequestFilterDeserializer())
            .registerTypeAdapter(Filter.class, new FilterDeserializer())
            .registerTypeAdapter(GetCategories.Category.Type.class, new CategoryTypeDeserializer())
            .registerTypeAdapter(Action.class, new ActionTypeAdapter())
            .create();

    private static final String JSON_SERIALIZER_KEY = "JSON_SERIALIZER_KEY";

    /**
     * Deserialize a T from a bundle created via Json.toBundle.
     * If the bundle is null the result will be null as well.
     */
    public static <T> T fromBundle(Bundle bundle, Class<T> clz) {
        return bundle == null ? null : fromJson(bundle.getString(JSON_SERIALIZER_KEY), clz);
    }

    /**
     * Deserialize a T from json.
     *
     * @param json the json string to parse
     * @param clz  the type to parse the json as
     * @return the json string as a T, if the json string is null the result will also be null.
     * @throws JsonParseException if the json could not be parsed as  a T
     */
    public static <T> T fromJson(String json, Class<T> clz) {
        try {
            return json == null ? null : gson.fromJson(json, clz);
        } catch (Exception e) {
            throw new JsonParseException(json, clz);
        }
    }

    /**
     * Serialize the given json serializable as a bundle.
     */
    public static Bundle toBundle(Object jsonSerializable) {
        Bundle bundle = new Bundle();
        bundle.putString(JSON_SERIALIZER_KEY, toJson(jsonSerializable));
        return bundle;
    }

    /**
     * Serialize the given object.
     */
    public static String toJson(Object jsonSerializable) {
        return gson.toJson(jsonSerializable);
    }

    /**
     * Serialize the given object.
     *
     * @param clz the type to serialize as
     */
    public static String toJsonAs(Object jsonSerializable, Class clz) {
        return gson.toJson(jsonSerializable, clz);
    }

    static class JsonParseException extends RuntimeException {
        JsonParseException(String json, Class clz) {
            super(String.format("Could not parse:\n%s\nas %s", json, clz.getCanonicalName()));
        }
    }
}
