/*
 * A conversation of the user with other participants (for the app: a buyer, a seller and the ad
 * they talk about), with the metadata the app's backend gave it and its messages.
 */
package com.calroto.sdk.messaging;

import android.net.Uri;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.internal.messaging.sync.Synchronizer;

import java.util.List;

public class Conversation extends LayerObject {
    private final Synchronizer synchronizer;
    private final List<String> participants;
    private final Metadata metadata;

    public Conversation(Synchronizer synchronizer, Uri id, List<String> participants, Metadata metadata) {
        super(id);
        this.synchronizer = synchronizer;
        this.participants = participants;
        this.metadata = metadata;
    }

    @Override
    public Type getType() {
        return Type.CONVERSATION;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * @return the message received last, or null while there is none
     */
    public Message getLastMessage() {
        Message last = null;
        for (Message message : synchronizer.getMessages(this)) {
            if (last == null || !message.getReceivedAt().before(last.getReceivedAt())) {
                last = message;
            }
        }
        return last;
    }

    /**
     * @return how many messages of the other participants the user has not read
     */
    public int getTotalUnreadMessageCount() {
        String userId = synchronizer.getUserId();
        int count = 0;
        for (Message message : synchronizer.getMessages(this)) {
            if (message.getRecipientStatus(userId) != Message.RecipientStatus.READ) {
                count++;
            }
        }
        return count;
    }

    public void send(Message message) {
        synchronizer.send(this, message);
    }

    /**
     * Deletes the conversation for all participants, the only deletion mode there is.
     */
    public void delete(LayerClient.DeletionMode deletionMode) {
        synchronizer.delete(this);
    }

    public enum Property {
        LAST_MESSAGE_SENT_AT,
        LAST_MESSAGE_RECEIVED_AT,
        HAS_UNREAD_MESSAGES
    }
}
