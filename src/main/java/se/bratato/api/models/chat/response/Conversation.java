/*
 * Response holding the id of a conversation, exposed read-only.
 */
package se.bratato.api.models.chat.response;

public class Conversation {

    private String conversationId;

    public String getConversationId() {
        return conversationId;
    }
}
