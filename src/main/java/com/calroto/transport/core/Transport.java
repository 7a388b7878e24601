/*
 * The SDK's HTTP/JSON connection to the chat service, whose base address BASE_URL the app sets at
 * start from a setting. connect() checks that the service answers. authenticate() asks for a nonce
 * and poses it as a challenge through the Authentication, which turns the answer into a session.
 * With a session, beginPush() polls the service's event log on a thread of its own and hands every
 * new event to the listener, requestSync() fetches the log once more at once, and push() sends a
 * local change.
 */
package com.calroto.transport.core;

import android.net.Uri;

import com.calroto.sdk.internal.logging.Logger;
import com.calroto.transport.auth.Authentication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call to the service goes through request(), which adds the session token when one is given
 * and turns HTTP error codes into TransportException kinds. fetchEvents() serves both the
 * long-poll thread of beginPush() and the one-off threads of requestSync(). It shares lastSequence
 * with them under this object's lock, so each event reaches the listener once. The Authentication
 * holds the session token that most calls read. deinit() clears it, which makes any fetch still in
 * flight throw its result away.
 */
public class Transport {
    public static String BASE_URL;

    private static final Logger.Tag logger = Logger.tag(Transport.class);
    private static final int PUSH_WAIT_SECONDS = 10;

    private final String appId;
    private final Listener listener;
    /**
     * The Authentication gets this transport so that answerChallenge() can send its POST sessions
     * through request().
     */
    private final Authentication authentication = new Authentication(this);
    private final AtomicInteger pendingSyncs = new AtomicInteger();
    private volatile Thread pushThread;
    /**
     * The sequence number of the last event handed to the listener, guarded by this object's lock.
     * It is 0 until the first event and again after deinit().
     */
    private long lastSequence;

    public Transport(String appId, Listener listener) {
        this.appId = appId;
        this.listener = listener;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public void connect() throws TransportException, IOException, JSONException {
        request("GET", "ping", null, null);
    }

    /**
     * Returns when a session is open; otherwise poses the service's nonce as the Authentication's
     * challenge and throws a RETRYABLE_CHALLENGE error.
     */
    public void authenticate() throws TransportException, IOException, JSONException {
        if (authentication.getSessionToken() != null) {
            return;
        }
        JSONObject nonce = request("POST", "nonces", new JSONObject().put("app_id", appId), null);
        authentication.setChallenge(nonce.getString("nonce"));
        // The method ends with this throw even after the challenge is posed, so a caller only gets
        // past authenticate() once a session token exists.
        throw new TransportException(ErrorKind.RETRYABLE_CHALLENGE, "Authentication challenge posed");
    }

    /**
     * Ends the session.
     */
    public void deinit() throws TransportException, IOException, JSONException {
        String sessionToken = authentication.getSessionToken();
        // The session is cleared before the DELETE is sent, so a fetch that returns meanwhile
        // finds a different token and drops its events.
        authentication.clear();
        synchronized (this) {
            // After the reset, the next session's first fetch asks for events after 0, which is
            // the whole log.
            lastSequence = 0;
        }
        if (sessionToken != null) {
            request("DELETE", "sessions/current", null, sessionToken);
        }
    }

    public void beginPush() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs only while this thread is the current pushThread. cancelPush() or
                // a later beginPush() therefore ends it once its current fetch returns, which can
                // take up to PUSH_WAIT_SECONDS.
                while (pushThread == Thread.currentThread()) {
                    try {
                        fetchEvents(PUSH_WAIT_SECONDS);
                    } catch (Exception e) {
                        if (Logger.isLoggable(2)) Logger.verbose(logger, "Polling failed: " + e.getMessage());
                        try {
                            // The pause keeps a failing service from being polled in a tight loop.
                            // An interrupt ends the thread.
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                }
            }
        }, "calroto-push");
        thread.setDaemon(true);
        // pushThread is set before start() so that the loop's first check already passes.
        pushThread = thread;
        thread.start();
    }

    public void cancelPush() {
        pushThread = null;
    }

    public boolean registerGcmToken(String token) throws TransportException, JSONException {
        try {
            request("POST", "push_tokens", new JSONObject().put("token", token), authentication.getSessionToken());
            return true;
        } catch (IOException e) {
            // Only an IOException becomes false; a TransportException, such as a 401, reaches the
            // caller.
            return false;
        }
    }

    public void requestSync() {
        // The count goes up before the thread starts, so getPendingSyncCount() includes this sync
        // at once. The finally block takes it off again whether the fetch succeeds or fails.
        pendingSyncs.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchEvents(0);
                } catch (Exception e) {
                    Logger.error(logger, "Sync failed", e);
                } finally {
                    pendingSyncs.decrementAndGet();
                }
            }
        }, "calroto-sync").start();
    }

    /**
     * @return the number of syncs still running, or null without a session
     */
    public Integer getPendingSyncCount() {
        return authentication.getSessionToken() == null ? null : pendingSyncs.get();
    }

    public void push(Change change) throws TransportException, IOException, JSONException {
        String sessionToken = authentication.getSessionToken();
        switch (change.getType()) {
            case MESSAGE:
                request("POST", "messages", change.getBody(), sessionToken);
                break;
            case RECEIPT:
                request("POST", "receipts", change.getBody(), sessionToken);
                break;
            case DELETE:
                String conversationId = change.getBody().getString("conversation_id");
                // Only the last path segment of the conversation's id is sent; for example, an id
                // ending in /conversations/abc deletes conversations/abc.
                request("DELETE", "conversations/" + Uri.parse(conversationId).getLastPathSegment(), null, sessionToken);
                break;
            default:
                // MEMBER_ADDED and MEMBER_REMOVED land here. Because the error is UNRECOVERABLE,
                // ChangePusher drops such a change instead of queuing it again.
                throw new TransportException(ErrorKind.UNRECOVERABLE, "Cannot push " + change.getType());
        }
    }

    private void fetchEvents(int waitSeconds) throws TransportException, IOException, JSONException {
        String sessionToken = authentication.getSessionToken();
        long after;
        synchronized (this) {
            after = lastSequence;
        }
        // The request runs outside the lock, so a 10-second long poll does not hold up
        // requestSync(), deinit() or a 401 in request().
        JSONArray events = request("GET", "events?after=" + after + "&wait=" + waitSeconds, null, sessionToken)
                .getJSONArray("events");
        synchronized (this) {
            // Events of an ended session, or already handed on by another fetch, are dropped.
            if (sessionToken == null || !sessionToken.equals(authentication.getSessionToken())) {
                return;
            }
            JSONArray fresh = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                // Only events newer than lastSequence pass. For example, with lastSequence 7 and
                // events with seq 6, 8 and 9, the listener gets 8 and 9, and lastSequence becomes
                // 9.
                if (event.getLong("seq") > lastSequence) {
                    lastSequence = event.getLong("seq");
                    fresh.put(event);
                }
            }
            if (fresh.length() > 0) {
                // The listener is called while the lock is held, so calls from the push thread and
                // sync threads never overlap.
                listener.onEvents(fresh);
            }
        }
    }

    public JSONObject request(String method, String path, JSONObject body, String sessionToken)
            throws TransportException, IOException, JSONException {
        // One trailing slash is stripped from BASE_URL, so a base with or without it yields the
        // same base/path address.
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL.replaceAll("/$", "") + "/" + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            // The read timeout is (10 + 10) × 1000 = 20000 ms, longer than the wait a long poll
            // asks the service to hold the request.
            connection.setReadTimeout((PUSH_WAIT_SECONDS + 10) * 1000);
            if (sessionToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (code >= 400) {
                if (code == 401 && sessionToken != null) {
                    synchronized (this) {
                        // The token is cleared only if it is still the one this request sent, so a
                        // 401 from an old session does not erase a newer one.
                        if (sessionToken.equals(authentication.getSessionToken())) {
                            authentication.clearSessionToken();
                        }
                    }
                }
                // For example, 401 maps to RETRYABLE_CHALLENGE, 503 to RETRYABLE_LATER, and 404 to
                // UNRECOVERABLE.
                ErrorKind kind = code == 401 ? ErrorKind.RETRYABLE_CHALLENGE
                        : code >= 500 ? ErrorKind.RETRYABLE_LATER : ErrorKind.UNRECOVERABLE;
                throw new TransportException(kind, method + " " + path + ": " + code + " " + text);
            }
            // An empty body, such as a reply without content, becomes an empty JSONObject instead
            // of a parse error.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            // getErrorStream() can return null when an error reply has no body; the text then
            // counts as empty.
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Hears the events of the chat service's log, in order, on a thread of the Transport.
     */
    public interface Listener {
        void onEvents(JSONArray events);
    }
}
