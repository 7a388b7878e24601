/*
 * A message: its sender, parts and times, and where it stands with each participant. A message of
 * the user is PENDING until the chat service has it, then SENT, then DELIVERED and READ as each
 * recipient's receipts arrive; the sender has always read its own message.
 */
package com.calroto.sdk.messaging;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.sync.Synchronizer;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Message extends LayerObject {
    private final Synchronizer synchronizer;
    private final Sender sender;
    private final List<MessagePart> messageParts;
    private final MessageOptions options;
    private final Map<String, RecipientStatus> recipientStatuses = new HashMap<String, RecipientStatus>();
    private Conversation conversation;
    private Date sentAt;
    private Date receivedAt = new Date();

    public Message(Synchronizer synchronizer, Uri id, String senderUserId, List<MessagePart> messageParts, MessageOptions options) {
        super(id);
        this.synchronizer = synchronizer;
        this.sender = new Sender(senderUserId);
        this.messageParts = messageParts;
        this.options = options;
    }

    @Override
    public Type getType() {
        return Type.MESSAGE;
    }

    public Sender getSender() {
        return sender;
    }

    public List<MessagePart> getMessageParts() {
        return messageParts;
    }

    public MessageOptions getOptions() {
        return options;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    /**
     * @return when the chat service got the message, or null while it is pending
     */
    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public Date getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(Date receivedAt) {
        this.receivedAt = receivedAt;
    }

    public RecipientStatus getRecipientStatus(String userId) {
        if (userId == null) {
            return null;
        }
        if (userId.equals(sender.getUserId())) {
            return RecipientStatus.READ;
        }
        if (sentAt == null) {
            return RecipientStatus.PENDING;
        }
        RecipientStatus status = recipientStatuses.get(userId);
        return status == null ? RecipientStatus.SENT : status;
    }

    /**
     * Records a receipt of a recipient unless the message already stands further with them.
     *
     * @return whether the status changed
     */
    public boolean setRecipientStatus(String userId, RecipientStatus status) {
        RecipientStatus current = recipientStatuses.get(userId);
        if (current != null && current.compareTo(status) >= 0) {
            return false;
        }
        recipientStatuses.put(userId, status);
        return true;
    }

    public void markAsRead() {
        synchronizer.markAsRead(this);
    }

    public static class Sender {
        private final String userId;

        public Sender(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    public enum RecipientStatus {
        PENDING,
        SENT,
        DELIVERED,
        READ
    }

    public enum Property {
        CONVERSATION,
        RECEIVED_AT
    }
}
