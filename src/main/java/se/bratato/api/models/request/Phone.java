package se.bratato.api.models.request;

/**
 * Represents a model used and passed to endpoints requiring a phone number.
 */
public class Phone {

  /** Phone number to verify. */
  private String phone;

  /**
   * Constructor.
   *
   * @param phone Phone number.
   */
  public Phone(final String phone) {
    this.phone = phone;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof Phone)) {
        equals = false;
      } else {
        final Phone phone1 = (Phone) o;
        if (phone != null ? !phone.equals(phone1.phone) : phone1.phone != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    return phone != null ? phone.hashCode() : 0;
  }
}
