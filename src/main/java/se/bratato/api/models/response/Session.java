/*
 * Holds a session token and compares sessions by that token alone.
 */
package se.bratato.api.models.response;

public class Session {

    private String token;

    public String getToken() {
        return token;
    }

    @Override
    public boolean equals(final Object o) {
        // Two sessions are equal when both tokens are null or equal strings; hashCode uses the
        // same token, giving 0 for null.
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof Session)) {
            result = false;
        } else {
            final Session that = (Session)o;
            if (token != null ? !token.equals(that.token) : that.token != null) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return token != null ? token.hashCode() : 0;
    }
}
