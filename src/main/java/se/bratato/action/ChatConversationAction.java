package se.bratato.action;

/**
 * Chat conversation target.
 */
public class ChatConversationAction implements Action {

    ChatConversationAction() {
    }

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.CHAT_CONVERSATION;
    }

}
