/*
 * Stand-in for the chat service that the chat SDK (com.calroto) talks to, which can't be had. A
 * plain in-memory HTTP/JSON server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1. It
 * poses nonces, opens a session for an identity token that the backend stand-in signed for a nonce
 * it posed (ChatIdentity), and keeps conversations (participants, metadata), their messages (parts),
 * receipts and deletions as one event log. Each user gets the events of their own conversations:
 * all of them for a history sync, the new ones by long polling. It answers the SDK's config call
 * with its settings and keeps each user's last registered push token. The backend stand-in
 * creates the conversations through BackendServer.ChatHook, which this server implements.
 *
 * Start in-process with ChatServer.start(port) (0 = any free port), point the SDK's
 * Transport.BASE_URL at baseUrl() and hand the server to BackendServer.setChatHook; or run alone:
 * java -cp <test classes>:<gson> se.bratato.server.chat.ChatServer [port] (8081 by default, the
 * app's chat_base_url).
 */
package se.bratato.server.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.bratato.server.BackendServer;
import se.bratato.server.ChatIdentity;

public final class ChatServer implements BackendServer.ChatHook {

    private static final String CONVERSATION_PREFIX = "layer:///conversations/";
    private static final long NONCE_LIFETIME_MILLIS = 600000;
    private static final int MAX_WAIT_SECONDS = 30;
    private static final List<String> RECEIPT_STATUSES = Arrays.asList("DELIVERED", "READ");

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> nonces = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Message> messages = new HashMap<>();
    private final List<Event> log = new ArrayList<>();
    private final Map<String, String> pushTokens = new HashMap<>();

    private ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static ChatServer start(int port) {
        try {
            ChatServer server = new ChatServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the chat stand-in", e);
        }
    }

    public static void main(String[] args) {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Chat stand-in listening on " + server.baseUrl());
    }

    /** The URL the SDK's Transport.BASE_URL is set to, ending in "/". */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The push token the user's app last registered, or null. */
    public synchronized String pushToken(String user) {
        return pushTokens.get(user);
    }

    /** Finds the conversation of exactly these participants, or starts one with this metadata. */
    @Override
    public synchronized String createConversation(List<String> participants, Map<String, String> metadata) {
        for (Conversation conversation : conversations.values()) {
            if (!conversation.deleted && new HashSet<>(conversation.participants).equals(new HashSet<>(participants))) {
                return conversation.id;
            }
        }
        Conversation conversation = new Conversation(CONVERSATION_PREFIX + UUID.randomUUID(), new ArrayList<>(participants));
        conversations.put(conversation.id, conversation);
        JsonObject event = event("conversation", conversation);
        JsonArray participantIds = new JsonArray();
        participants.forEach(participantIds::add);
        event.add("participants", participantIds);
        JsonObject values = new JsonObject();
        metadata.forEach(values::addProperty);
        event.add("metadata", values);
        append(conversation, event);
        return conversation.id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply;
        try {
            reply = route(exchange);
        } catch (Failure failure) {
            status = failure.status;
            reply = new JsonObject();
            reply.addProperty("error", failure.getMessage());
        } catch (InterruptedException | RuntimeException e) {
            status = 500;
            reply = new JsonObject();
            reply.addProperty("error", String.valueOf(e));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private synchronized JsonObject route(HttpExchange exchange) throws IOException, InterruptedException {
        String method = exchange.getRequestMethod();
        String[] seg = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String call = method + " " + seg[0];
        JsonObject body = body(exchange);
        JsonObject reply = new JsonObject();
        if (call.equals("GET ping") && seg.length == 1) {
            return reply;
        } else if (call.equals("POST nonces") && seg.length == 1) {
            require(!str(body, "app_id").isEmpty(), 400, "app_id missing");
            String nonce = token();
            nonces.put(nonce, System.currentTimeMillis());
            reply.addProperty("nonce", nonce);
            return reply;
        } else if (call.equals("GET config") && seg.length == 1) {
            reply.addProperty("max_wait_seconds", MAX_WAIT_SECONDS);
            return reply;
        } else if (call.equals("POST sessions") && seg.length == 1) {
            String[] identity = ChatIdentity.verify(str(body, "identity_token"));
            require(identity != null, 401, "identity token not valid");
            Long posed = nonces.remove(identity[1]);
            require(posed != null && System.currentTimeMillis() - posed < NONCE_LIFETIME_MILLIS, 401,
                    "nonce not posed, used or expired");
            String session = token();
            sessions.put(session, identity[0]);
            reply.addProperty("session_token", session);
            reply.addProperty("user_id", identity[0]);
            return reply;
        }
        String user = sessions.get(bearer(exchange));
        require(user != null, 401, "no session");
        if (call.equals("DELETE sessions") && seg.length == 2 && seg[1].equals("current")) {
            sessions.remove(bearer(exchange));
        } else if (call.equals("GET events") && seg.length == 1) {
            Map<String, String> query = query(exchange);
            long after = Long.parseLong(query.getOrDefault("after", "0"));
            long deadline = System.currentTimeMillis()
                    + 1000L * Math.min(Integer.parseInt(query.getOrDefault("wait", "0")), MAX_WAIT_SECONDS);
            JsonArray events = eventsFor(user, after);
            for (long left = deadline - System.currentTimeMillis(); events.size() == 0 && left > 0;
                    left = deadline - System.currentTimeMillis()) {
                wait(left);
                events = eventsFor(user, after);
            }
            reply.add("events", events);
        } else if (call.equals("POST messages") && seg.length == 1) {
            Conversation conversation = conversationOf(user, str(body, "conversation_id"));
            String id = str(body, "message_id");
            require(!id.isEmpty(), 400, "message_id missing");
            JsonArray parts = body.has("parts") && body.get("parts").isJsonArray() ? body.getAsJsonArray("parts") : null;
            require(parts != null && parts.size() > 0, 400, "parts missing");
            if (!messages.containsKey(id)) {
                messages.put(id, new Message(conversation, user));
                JsonObject event = event("message", conversation);
                event.addProperty("message_id", id);
                event.addProperty("sender", user);
                event.add("parts", parts);
                event.addProperty("sent_at", System.currentTimeMillis());
                append(conversation, event);
            }
        } else if (call.equals("POST receipts") && seg.length == 1) {
            String id = str(body, "message_id");
            Message message = messages.get(id);
            require(message != null, 404, "no such message");
            conversationOf(user, message.conversation.id);
            require(!message.sender.equals(user), 422, "a receipt for one's own message");
            String status = str(body, "status");
            require(RECEIPT_STATUSES.contains(status), 400, "status must be one of " + RECEIPT_STATUSES);
            String current = message.statuses.get(user);
            if (current == null || RECEIPT_STATUSES.indexOf(status) > RECEIPT_STATUSES.indexOf(current)) {
                message.statuses.put(user, status);
                JsonObject event = event("receipt", message.conversation);
                event.addProperty("message_id", id);
                event.addProperty("user_id", user);
                event.addProperty("status", status);
                append(message.conversation, event);
            }
        } else if (call.equals("DELETE conversations") && seg.length == 2) {
            Conversation conversation = conversationOf(user, CONVERSATION_PREFIX + seg[1]);
            conversation.deleted = true;
            append(conversation, event("delete", conversation));
        } else if (call.equals("POST push_tokens") && seg.length == 1) {
            require(!str(body, "token").isEmpty(), 400, "token missing");
            pushTokens.put(user, str(body, "token"));
        } else {
            throw new Failure(404, "no such resource: " + method + " " + exchange.getRequestURI().getPath());
        }
        return reply;
    }

    /** The events of the user's conversations after the given sequence number, in order. */
    private JsonArray eventsFor(String user, long after) {
        JsonArray events = new JsonArray();
        for (Event event : log) {
            if (event.json.get("seq").getAsLong() > after && event.conversation.participants.contains(user)) {
                events.add(event.json);
            }
        }
        return events;
    }

    private Conversation conversationOf(String user, String id) {
        Conversation conversation = conversations.get(id);
        require(conversation != null && !conversation.deleted, 404, "no such conversation");
        require(conversation.participants.contains(user), 403, "not a participant");
        return conversation;
    }

    private JsonObject event(String type, Conversation conversation) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("conversation_id", conversation.id);
        return event;
    }

    private void append(Conversation conversation, JsonObject event) {
        event.addProperty("seq", log.size() + 1);
        log.add(new Event(conversation, event));
        notifyAll();
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(pair.substring(0, at), pair.substring(at + 1));
            }
        }
        return query;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
            bytes.write(buffer, 0, read);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement json = new JsonParser().parse(text);
            require(json.isJsonObject(), 400, "body is not a JSON object");
            return json.getAsJsonObject();
        } catch (RuntimeException e) {
            throw e instanceof Failure ? e : new Failure(400, "body is not JSON");
        }
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static void require(boolean condition, int status, String message) {
        if (!condition) {
            throw new Failure(status, message);
        }
    }

    private static final class Conversation {
        final String id;
        final List<String> participants;
        boolean deleted;

        Conversation(String id, List<String> participants) {
            this.id = id;
            this.participants = participants;
        }
    }

    private static final class Message {
        final Conversation conversation;
        final String sender;
        final Map<String, String> statuses = new HashMap<>();

        Message(Conversation conversation, String sender) {
            this.conversation = conversation;
            this.sender = sender;
        }
    }

    private static final class Event {
        final Conversation conversation;
        final JsonObject json;

        Event(Conversation conversation, JsonObject json) {
            this.conversation = conversation;
            this.json = json;
        }
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
