/*
 * Keeps the user's conversations and messages in memory, in step with the chat service. Events of
 * the service's log (conversations, messages, receipts, deletions) are applied on the main thread
 * and reported as LayerChanges; a message received from another participant is acknowledged with a
 * DELIVERED receipt. Local changes (a message sent, a message read, a conversation deleted) apply at
 * once and wait in the ChangeQueue, which a SyncPendingTask sends while the client is
 * authenticated.
 */
package com.calroto.sdk.internal.messaging.sync;

import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import com.calroto.execution.queue.TaskQueue;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.logging.Logger;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.messaging.Metadata;
import com.calroto.sdk.messaging.PushNotificationPayload;
import com.calroto.sdk.messaging.sync.pending.SyncPendingTask;
import com.calroto.transport.core.Change;
import com.calroto.transport.core.Transport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Synchronizer implements Transport.Listener {
    private static final Logger.Tag logger = Logger.tag(Synchronizer.class);

    private final LayerClient layerClient;
    private final Handler handler;
    private final TaskQueue taskQueue;
    private final Transport transport;
    private final ChangeQueue changeQueue;
    /**
     * Insertion-ordered, so queries and iteration see conversations and messages in arrival order.
     * These maps are not synchronized.
     */
    private final Map<Uri, Conversation> conversations = new LinkedHashMap<Uri, Conversation>();
    private final Map<Uri, Message> messages = new LinkedHashMap<Uri, Message>();

    public Synchronizer(LayerClient layerClient, Handler handler, TaskQueue taskQueue, Transport transport) {
        this.layerClient = layerClient;
        this.handler = handler;
        this.taskQueue = taskQueue;
        this.transport = transport;
        this.changeQueue = new ChangeQueue(handler);
    }

    public String getUserId() {
        return transport.getAuthentication().getUserId();
    }

    public Collection<Conversation> getConversations() {
        // A live view of the map. LayerClient.getConversations copies it before handing it out.
        return conversations.values();
    }

    public Conversation getConversation(Uri id) {
        return conversations.get(id);
    }

    public Collection<Message> getMessages() {
        return messages.values();
    }

    public List<Message> getMessages(Conversation conversation) {
        List<Message> result = new ArrayList<Message>();
        for (Message message : messages.values()) {
            // Matched by identity. This works because each id maps to one Conversation object held
            // in this map.
            if (message.getConversation() == conversation) {
                result.add(message);
            }
        }
        return result;
    }

    public void send(Conversation conversation, Message message) {
        // Stored under the id made on the device. Its sentAt stays unset until the service's
        // message event with the same id reaches applyMessage.
        message.setConversation(conversation);
        messages.put(message.getId(), message);
        JSONArray parts = new JSONArray();
        for (MessagePart part : message.getMessageParts()) {
            // Each part is Base64 without line wraps, the same form applyMessage decodes.
            parts.put(json("mime_type", part.getMimeType(), "data", Base64.encodeToString(part.getData(), Base64.NO_WRAP)));
        }
        JSONObject body = json("message_id", message.getId().toString(), "conversation_id", conversation.getId().toString(), "parts", parts);
        if (message.getOptions() != null && message.getOptions().getDefaultPushNotificationPayload() != null) {
            PushNotificationPayload payload = message.getOptions().getDefaultPushNotificationPayload();
            put(body, "push", json("title", payload.getTitle(), "text", payload.getText()));
        }
        // queue adds the change to both lists and then tries to send it at once.
        queue(new Change(Change.Type.MESSAGE, message, body));
        // The conversation also gets an UPDATE, so views listing conversations refresh along with
        // the message.
        dispatch(new LayerChange(LayerChange.Type.INSERT, message), new LayerChange(LayerChange.Type.UPDATE, conversation));
    }

    public void markAsRead(Message message) {
        String userId = getUserId();
        // Nothing is queued for a signed-out user, the user's own message, a message without a
        // conversation, or a status that setRecipientStatus reports as unchanged. Marking the same
        // message read twice therefore queues one receipt.
        if (userId == null || userId.equals(message.getSender().getUserId()) || message.getConversation() == null
                || !message.setRecipientStatus(userId, Message.RecipientStatus.READ)) {
            return;
        }
        queue(receipt(message, Message.RecipientStatus.READ));
        dispatch(new LayerChange(LayerChange.Type.UPDATE, message), new LayerChange(LayerChange.Type.UPDATE, message.getConversation()));
    }

    public void delete(Conversation conversation) {
        // Removed from memory at once, together with its messages, before the DELETE change waits
        // to be sent.
        remove(conversation);
        queue(new Change(Change.Type.DELETE, conversation, json("conversation_id", conversation.getId().toString())));
        dispatch(new LayerChange(LayerChange.Type.DELETE, conversation));
    }

    /**
     * Forgets every conversation, message and local change, as a new session begins or one ends.
     */
    public void clear() {
        conversations.clear();
        messages.clear();
        changeQueue.getPendingChanges().clear();
        // Clearing session also makes ChangeQueue.retry drop any change from the ended session
        // that comes back from a failed send.
        changeQueue.session.clear();
        // An empty list refreshes the controllers, so they show the emptied state, without calling
        // the event listeners.
        layerClient.dispatch(new ArrayList<LayerChange>());
    }

    /**
     * Sends the local changes that wait, if the client is authenticated.
     */
    public void pushPending() {
        if (layerClient.isAuthenticated() && !changeQueue.getPendingChanges().isEmpty()) {
            // Each call that passes the check starts a new SyncPendingTask, which reads the
            // waiting changes through the ChangeQueue.
            new SyncPendingTask(taskQueue, changeQueue, transport).start();
        }
    }

    @Override
    public void onEvents(final JSONArray events) {
        // Events may arrive on another thread. Posting applies them on the main thread, where the
        // maps and the ChangeQueue are used.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    apply(events);
                } catch (JSONException e) {
                    // A JSONException stops the batch where it occurs. Entries applied before it
                    // stay in the maps, but their changes are not dispatched and no DELIVERED
                    // receipts are queued.
                    Logger.error(logger, "Could not apply events", e);
                }
            }
        });
    }

    private void apply(JSONArray events) throws JSONException {
        // Read once per batch. It may be null before authentication, in which case every message
        // counts as received from another participant.
        String userId = getUserId();
        List<LayerChange> changes = new ArrayList<LayerChange>();
        List<Message> received = new ArrayList<Message>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String type = event.getString("type");
            if (type.equals("conversation")) {
                applyConversation(event, changes);
            } else if (type.equals("message")) {
                Message message = applyMessage(event, changes);
                // applyMessage returns null for echoes of the user's own sent messages and for
                // unknown conversations, so only newly inserted messages from others get a
                // receipt.
                if (message != null && !message.getSender().getUserId().equals(userId)) {
                    received.add(message);
                }
            } else if (type.equals("receipt")) {
                Message message = messages.get(Uri.parse(event.getString("message_id")));
                // Only a status that actually changes adds UPDATE changes. A receipt for an
                // unknown message is ignored.
                if (message != null && message.setRecipientStatus(event.getString("user_id"),
                        Message.RecipientStatus.valueOf(event.getString("status")))) {
                    changes.add(new LayerChange(LayerChange.Type.UPDATE, message));
                    changes.add(new LayerChange(LayerChange.Type.UPDATE, message.getConversation()));
                }
            } else if (type.equals("delete")) {
                Conversation conversation = conversations.get(Uri.parse(event.getString("conversation_id")));
                // A delete for a conversation not held here adds no change.
                if (conversation != null) {
                    remove(conversation);
                    changes.add(new LayerChange(LayerChange.Type.DELETE, conversation));
                }
            }
        }
        // Receipts of this user come later in the log than the messages they acknowledge.
        for (Message message : received) {
            // A delete later in the same batch may already have removed the message, and its
            // receipt is then skipped.
            if (messages.containsKey(message.getId())
                    && message.setRecipientStatus(userId, Message.RecipientStatus.DELIVERED)) {
                queue(receipt(message, Message.RecipientStatus.DELIVERED));
            }
        }
        // Dispatched even when empty, which still refreshes the controllers.
        layerClient.dispatch(changes);
    }

    private void applyConversation(JSONObject event, List<LayerChange> changes) throws JSONException {
        Uri id = Uri.parse(event.getString("conversation_id"));
        // The first event for a conversation wins. A later event with the same id does not change
        // its participants or metadata.
        if (conversations.containsKey(id)) {
            return;
        }
        List<String> participants = new ArrayList<String>();
        JSONArray participantIds = event.getJSONArray("participants");
        for (int i = 0; i < participantIds.length(); i++) {
            participants.add(participantIds.getString(i));
        }
        Metadata metadata = new Metadata();
        JSONObject values = event.getJSONObject("metadata");
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every metadata value is read as a string.
            metadata.put(key, values.getString(key));
        }
        Conversation conversation = new Conversation(this, id, participants, metadata);
        conversations.put(id, conversation);
        changes.add(new LayerChange(LayerChange.Type.INSERT, conversation));
    }

    private Message applyMessage(JSONObject event, List<LayerChange> changes) throws JSONException {
        Conversation conversation = conversations.get(Uri.parse(event.getString("conversation_id")));
        // A message whose conversation is not held here is dropped and adds no change.
        if (conversation == null) {
            return null;
        }
        Uri id = Uri.parse(event.getString("message_id"));
        // sent_at is read as milliseconds since the epoch, as Date(long) takes it. It serves as
        // both the sent and the received time.
        Date sentAt = new Date(event.getLong("sent_at"));
        Message message = messages.get(id);
        if (message != null) {
            // The service has the user's own message now.
            message.setSentAt(sentAt);
            message.setReceivedAt(sentAt);
            changes.add(new LayerChange(LayerChange.Type.UPDATE, message));
            changes.add(new LayerChange(LayerChange.Type.UPDATE, conversation));
            // Returning null keeps a DELIVERED receipt from being queued for the user's own
            // message.
            return null;
        }
        List<MessagePart> parts = new ArrayList<MessagePart>();
        JSONArray partValues = event.getJSONArray("parts");
        for (int i = 0; i < partValues.length(); i++) {
            JSONObject part = partValues.getJSONObject(i);
            parts.add(new MessagePart(part.getString("mime_type"), Base64.decode(part.getString("data"), Base64.NO_WRAP)));
        }
        // Received messages carry no MessageOptions. Only messages sent from this device have
        // them.
        message = new Message(this, id, event.getString("sender"), parts, null);
        message.setConversation(conversation);
        message.setSentAt(sentAt);
        message.setReceivedAt(sentAt);
        messages.put(id, message);
        changes.add(new LayerChange(LayerChange.Type.INSERT, message));
        changes.add(new LayerChange(LayerChange.Type.UPDATE, conversation));
        return message;
    }

    private void remove(Conversation conversation) {
        conversations.remove(conversation.getId());
        // Removes through the iterator so the map is not changed behind the loop. Messages are
        // matched by conversation identity.
        for (Iterator<Message> iterator = messages.values().iterator(); iterator.hasNext(); ) {
            if (iterator.next().getConversation() == conversation) {
                iterator.remove();
            }
        }
    }

    private Change receipt(Message message, Message.RecipientStatus status) {
        // The body carries the message id and the status name, e.g. {"message_id": "...",
        // "status": "READ"}.
        return new Change(Change.Type.RECEIPT, message, json("message_id", message.getId().toString(), "status", status.name()));
    }

    private void queue(Change change) {
        changeQueue.getPendingChanges().add(change);
        // Also recorded in session, which is how retry later tells this session's changes from
        // older ones.
        changeQueue.session.add(change);
        pushPending();
    }

    private void dispatch(LayerChange... changes) {
        List<LayerChange> list = new ArrayList<LayerChange>();
        for (LayerChange change : changes) {
            list.add(change);
        }
        layerClient.dispatch(list);
    }

    /**
     * Takes alternating names and values: json("a", 1, "b", 2) gives {"a":1,"b":2}. An odd count
     * throws ArrayIndexOutOfBoundsException, and a name that is not a String throws
     * ClassCastException. As org.json does for put, a null value leaves the name out.
     */
    private static JSONObject json(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            put(object, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            // JSONException is checked. It is rethrown unchecked, for example for a non-finite
            // number, so json can be used inside expressions.
            throw new LayerException(LayerException.Type.UNKNOWN, e);
        }
    }

    /**
     * The local changes waiting to be sent, oldest first. It is used on the main thread only.
     */
    public static class ChangeQueue {
        private final Handler handler;
        private final List<Change> pendingChanges = new ArrayList<Change>();
        /**
         * The changes queued since the last clear(). The keys are weak, so a change that is no
         * longer referenced anywhere else is not kept alive by this set.
         */
        private final Set<Change> session = Collections.newSetFromMap(new WeakHashMap<Change, Boolean>());

        ChangeQueue(Handler handler) {
            this.handler = handler;
        }

        /**
         * @return the live list of changes waiting
         */
        public List<Change> getPendingChanges() {
            return pendingChanges;
        }

        /**
         * Puts changes that could not be sent back in front of the others, from any thread.
         */
        public void retry(final List<Change> changes) {
            // Posted so the pending list is changed only on the main thread, as the class
            // requires, even when a send fails on the worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<Change> current = new ArrayList<Change>(changes);
                    // Drops changes that clear() has forgotten, so a change from an ended session
                    // is not sent again.
                    current.retainAll(session);
                    // Put back in their own order ahead of the newer changes: pending [C] plus
                    // retry [A, B] gives [A, B, C].
                    pendingChanges.addAll(0, current);
                }
            });
        }
    }
}
