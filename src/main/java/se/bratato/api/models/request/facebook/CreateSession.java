/*
 * Wraps one Session and gives the wrapper value equality, so two wrappers match only when their
 * sessions are equal under Session.equals or both are null.
 */
package se.bratato.api.models.request.facebook;

public class CreateSession {

    private final Session session;

    public CreateSession(Session session) {
        this.session = session;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof CreateSession)) {
                result = false;
            } else {
                CreateSession session1 = (CreateSession) o;
                // A non-null session decides by Session.equals; a null session matches only
                // another null session, and result stays true for that case.
                if (session != null) {
                    result = session.equals(session1.session);
                } else if (session1.session != null) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Reuses the session's hash, or 0 for a null session, so equal wrappers always hash alike.
        return session != null ? session.hashCode() : 0;
    }
}
