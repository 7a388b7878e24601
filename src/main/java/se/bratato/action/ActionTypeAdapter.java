package se.bratato.action;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes an {@link Action} as the JSON of its own class plus a "type" member naming its
 * {@link DeepLinkType}, and reads such JSON back into the class of that type, so an action
 * travels through an intent extra as the Action base type.
 */
public class ActionTypeAdapter implements JsonSerializer<Action>, JsonDeserializer<Action> {

    private static final String TYPE = "type";

    @Override
    public JsonElement serialize(final Action action, final Type typeOfSrc, final JsonSerializationContext context) {
        final JsonObject json = context.serialize(action, action.getClass()).getAsJsonObject();
        json.addProperty(TYPE, action.getType().name());
        return json;
    }

    @Override
    public Action deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        final DeepLinkType type = DeepLinkType.valueOf(json.getAsJsonObject().get(TYPE).getAsString());
        return context.deserialize(json, classOf(type));
    }

    private static Class<? extends Action> classOf(final DeepLinkType type) {
        switch (type) {
            case AD_DETAIL_VIEW:
                return AdDetailAction.class;
            case SERP:
                return SerpTarget.class;
            case POST_AD:
                return PostAdTarget.class;
            case AD_REJECTED:
                return AdRejectedAction.class;
            case MY_ADS:
                return MyAdsTarget.class;
            case EDIT_AD:
                return EditAdAction.class;
            case DELETE_AD:
                return DeleteAdAction.class;
            case MEMBERSHIP:
                return MembershipTarget.class;
            case CHAT_CONVERSATION:
                return ChatConversationAction.class;
            case BUY_NOW:
                return BuyNowAction.class;
            case UPDATE_MARKET_APP:
                return UpdateMarketAppTarget.class;
            default:
                throw new JsonParseException("Unknown action type: " + type);
        }
    }
}
