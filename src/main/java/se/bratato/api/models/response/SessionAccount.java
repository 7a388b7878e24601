/*
 * Response pairing an account with its session, both read through getters.
 */
package se.bratato.api.models.response;

public class SessionAccount {

    private Account account;
    private Session session;

    public Account getAccount() {
        return account;
    }

    public Session getSession() {
        return session;
    }
}
