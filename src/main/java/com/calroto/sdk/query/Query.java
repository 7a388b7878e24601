/*
 * A query over the user's conversations or messages: the objects of one class that match a
 * predicate, in the order of a sort descriptor.
 */
package com.calroto.sdk.query;

import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The class, predicate and sort descriptor are fixed when the Builder builds the query, so one
 * query can be evaluated again over fresh candidates.
 */
public class Query<T> {
    private final Class<T> queryClass;
    private final Predicate predicate;
    private final SortDescriptor sortDescriptor;

    private Query(Class<T> queryClass, Predicate predicate, SortDescriptor sortDescriptor) {
        this.queryClass = queryClass;
        this.predicate = predicate;
        this.sortDescriptor = sortDescriptor;
    }

    public static <T> Builder<T> builder(Class<T> queryClass) {
        return new Builder<T>(queryClass);
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    /**
     * @return the candidates of the query's class that match, sorted
     */
    public List<T> evaluate(Collection<?> candidates) {
        List<T> results = new ArrayList<T>();
        for (Object candidate : candidates) {
            // Candidates of other classes are skipped instead of failing the cast; with a null
            // predicate every instance of the class is kept.
            if (queryClass.isInstance(candidate) && (predicate == null || predicate.matches(candidate))) {
                results.add(queryClass.cast(candidate));
            }
        }
        // Without a sort descriptor the results keep the order in which the candidates were
        // iterated.
        if (sortDescriptor != null) {
            Collections.sort(results, sortDescriptor);
        }
        return results;
    }

    /**
     * Reads one property for Predicate and SortDescriptor; the property's enum type decides the
     * cast, so a Message.Property asked of a Conversation throws ClassCastException.
     */
    static Object valueOf(Object object, Enum<?> property) {
        if (property instanceof Message.Property) {
            Message message = (Message) object;
            switch ((Message.Property) property) {
                case CONVERSATION:
                    return message.getConversation();
                case RECEIVED_AT:
                    return message.getReceivedAt();
            }
        } else if (property instanceof Conversation.Property) {
            Conversation conversation = (Conversation) object;
            // Fetched before the switch; it is null for a conversation without messages, so both
            // time properties then yield null, which a predicate never matches and a sort places
            // as the latest.
            Message lastMessage = conversation.getLastMessage();
            switch ((Conversation.Property) property) {
                case LAST_MESSAGE_SENT_AT:
                    return lastMessage == null ? null : lastMessage.getSentAt();
                case LAST_MESSAGE_RECEIVED_AT:
                    return lastMessage == null ? null : lastMessage.getReceivedAt();
                case HAS_UNREAD_MESSAGES:
                    // Yields a Boolean: a conversation with two unread messages gives true, which
                    // equals a predicate value of Boolean.TRUE.
                    return conversation.getTotalUnreadMessageCount() > 0;
            }
        }
        // Any other enum type passed as a property, such as Predicate.Operator, ends here.
        throw new IllegalArgumentException("Cannot query by " + property);
    }

    public static class Builder<T> {
        private final Class<T> queryClass;
        private Predicate predicate;
        private SortDescriptor sortDescriptor;

        private Builder(Class<T> queryClass) {
            this.queryClass = queryClass;
        }

        public Builder<T> predicate(Predicate predicate) {
            this.predicate = predicate;
            return this;
        }

        public Builder<T> sortDescriptor(SortDescriptor sortDescriptor) {
            this.sortDescriptor = sortDescriptor;
            return this;
        }

        public Query<T> build() {
            return new Query<T>(queryClass, predicate, sortDescriptor);
        }
    }

    public enum ResultType {
        OBJECTS
    }
}
