/*
 * Holds contact details: a name, an optional email that carries only a verified flag, a list of
 * phone numbers and a chat flag. equals and hashCode cover all four fields, and the nested Email
 * compares by its flag, so two cards with equal contents act as the same key in hash-based maps
 * and sets.
 */
package se.bratato.api.models.response;

import java.util.List;

public class ContactCard {

    private String name;
    private Email email;
    private List<PhoneNumber> phoneNumbers;
    private Boolean chatEnabled;

    public String getName() {
        return name;
    }

    public Email getEmail() {
        return email;
    }

    /**
     * Only checks that an Email object is present; its verified flag may still be null or false.
     */
    public boolean hasEmail() {
        return email != null;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Returns the boxed value, so it can be null, and using it directly in an if unboxes it and
     * throws NullPointerException.
     */
    public Boolean isChatEnabled() {
        return chatEnabled;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof ContactCard)) {
            result = false;
        } else {
            final ContactCard that = (ContactCard)o;
            // Fields are checked in the order name, email, phone numbers, chat flag. Phone numbers
            // compare as lists, so their order and each element's equals both matter.
            if (name != null ? !name.equals(that.name) : that.name != null) {
                result = false;
            } else if (email != null ? !email.equals(that.email) : that.email != null) {
                result = false;
            } else if (phoneNumbers != null ?
                !phoneNumbers.equals(that.phoneNumbers) : that.phoneNumbers != null) {
                result = false;
            } else if (chatEnabled != null ?
                !chatEnabled.equals(that.chatEnabled) : that.chatEnabled != null) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (phoneNumbers != null ? phoneNumbers.hashCode() : 0);
        result = 31 * result + (chatEnabled != null ? chatEnabled.hashCode() : 0);
        return result;
    }

    /**
     * Static nested class; its only state is the verified flag, which may be null.
     */
    public static class Email {

        private Boolean verified;

        public Boolean getVerified() {
            return verified;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (!(o instanceof Email)) {
                result = false;
            } else {
                final Email email = (Email)o;
                if (verified != null ? !verified.equals(email.verified) : email.verified != null) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            return verified != null ? verified.hashCode() : 0;
        }
    }
}
