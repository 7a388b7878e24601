/*
 * Part of the backend stand-in (stubs/server): the identity tokens that the backend hands out on
 * POST /chat/authentication and that the chat stand-in checks before it opens a chat session.
 * A token is base64url(header).base64url({"sub": account id, "nonce": nonce, "exp": seconds})
 * .base64url(HMAC-SHA256 over the first two parts), keyed with SECRET, which both stand-ins share.
 */
package se.bratato.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ChatIdentity {

    /** The key shared with the chat stand-in; the system property "chat.identity.secret" overrides it. */
    public static final String SECRET = System.getProperty("chat.identity.secret", "stand-in-chat-identity-secret");

    /** How long a token may be answered to a challenge. */
    private static final long LIFETIME_SECONDS = 600;

    private static final String HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

    private ChatIdentity() {
    }

    public static String sign(String userId, String nonce) {
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", userId);
        payload.addProperty("nonce", nonce);
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + LIFETIME_SECONDS);
        String signed = encode(HEADER.getBytes(StandardCharsets.UTF_8)) + "."
                + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + encode(hmac(signed));
    }

    /**
     * Checks the signature and the expiry of a token.
     *
     * @return {account id, nonce}, or null when the token is not one this backend signed or has expired.
     */
    public static String[] verify(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] expected = hmac(parts[0] + "." + parts[1]);
        byte[] given;
        JsonObject payload;
        try {
            given = Base64.getUrlDecoder().decode(parts[2]);
            payload = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        if (!MessageDigest.isEqual(expected, given)
                || payload.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
            return null;
        }
        return new String[]{payload.get("sub").getAsString(), payload.get("nonce").getAsString()};
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
