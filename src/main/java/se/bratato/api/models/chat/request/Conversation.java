/*
 * Immutable request body carrying one ad id string, fixed at construction.
 */
package se.bratato.api.models.chat.request;

public class Conversation {

    private final String adId;

    public Conversation(String adId) {
        this.adId = adId;
    }
}
