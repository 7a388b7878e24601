/*
 * Login details of an account (email, phone number, whether a password is set), compared by value.
 */
package se.bratato.api.models.response;

public class Login {

    private String email;
    private String phoneNumber;
    private boolean hasPassword;

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean getHasPassword() {
        return hasPassword;
    }

    @Override
    public boolean equals(final Object o) {
        // Starts true, so both the identity case and a full field match end as true; any mismatch
        // sets false.
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof Login)) {
            result = false;
        } else {
            final Login that = (Login)o;
            // Null-safe compare: two nulls are equal, null against a value is not.
            if (email != null ? !email.equals(that.email) : that.email != null) {
                result = false;
            } else if (phoneNumber != null ? !phoneNumber.equals(that.phoneNumber) : that.phoneNumber != null) {
                result = false;
            } else if (hasPassword != that.hasPassword) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, with null as 0 and the flag as 1 or
        // 0, so equal logins hash alike.
        int result = email != null ? email.hashCode() : 0;
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        result = 31 * result + (hasPassword ? 1 : 0);
        return result;
    }
}
