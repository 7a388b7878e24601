/*
 * Holds the five strings that describe a login session and defines value equality and hashing over
 * all of them. userId, accessToken and appId are dereferenced directly in equals and hashCode, so
 * they must be non-null. email and phone may be null, and a null matches only another null.
 */
package se.bratato.api.models.request.facebook;

public class Session {

    private final String userId;

    private final String accessToken;

    private final String appId;

    private final String email;

    private final String phone;

    public Session(String userId, String accessToken, String appId, String email, String phone) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.appId = appId;
        this.email = email;
        this.phone = phone;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        boolean isEqual = false;
        // Identity short-circuits to true; a null or foreign argument fails the instanceof test
        // and leaves isEqual false.
        if (this == o) {
            isEqual = true;
        } else if (o instanceof Session) {
            Session session = (Session) o;
            if (userId.equals(session.userId) && accessToken.equals(session.accessToken)
                    && appId.equals(session.appId) && (email != null ? email.equals(session.email)
                    : session.email == null)) {
                // Reached only after the first four fields match, so from here phone alone decides
                // the outcome.
                if (phone != null) {
                    result = phone.equals(session.phone);
                } else if (session.phone != null) {
                    result = false;
                }
                isEqual = result;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Folds userId, accessToken, appId, email and phone in that order with multiplier 31,
        // counting a null as 0; with email and phone null the result is idHash * 31. Int overflow
        // wraps silently.
        int idHash = ((userId.hashCode() * 31 + accessToken.hashCode()) * 31 + appId.hashCode()) * 31;
        return ((email != null ? email.hashCode() : 0) + idHash) * 31 + (phone != null ?
                phone.hashCode() : 0);
    }
}
