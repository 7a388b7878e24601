/*
 * Immutable contact details for an ad: a set of phone numbers and an email. Equality compares both
 * by value, and because Set equality ignores order, two cards holding the same numbers compare
 * equal.
 */
package se.bratato.api.models.request;

import java.util.Set;

/**
 * Represents the contact details of an ad being posted.
 */
public class ContactCard {
  private final Set<String> phoneNumbers;
  private final String email;

  public ContactCard(final Set<String> phoneNumbers, final String email) {
    this.phoneNumbers = phoneNumbers;
    this.email = email;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof ContactCard)) {
        equals = false;
      } else {
        final ContactCard that = (ContactCard) o;
        if (phoneNumbers != null ? !phoneNumbers.equals(that.phoneNumbers) : that.phoneNumbers != null) {
          equals = false;
        } else if (email != null ? !email.equals(that.email) : that.email != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    // 31 times the phone set's hash plus the email hash, each null counting as 0, over the same
    // fields equals compares.
    return 31 * (phoneNumbers != null ? phoneNumbers.hashCode() : 0) + (email != null ? email.hashCode() : 0);
  }
}
