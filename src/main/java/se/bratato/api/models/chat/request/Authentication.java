/*
 * Immutable request body carrying a single nonce string, set at construction.
 */
package se.bratato.api.models.chat.request;

public class Authentication {

    private final String nonce;

    public Authentication(String nonce) {
        this.nonce = nonce;
    }
}
