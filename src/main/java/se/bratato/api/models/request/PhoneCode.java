package se.bratato.api.models.request;

/**
 * Represents a model used and passed to endpoints requiring a phone
 * number and verification code.
 */
public class PhoneCode {

  /** Phone number to verify. */
  private String phone;

  /** Verification code. */
  private String verificationCode;

  /**
   * Constructor.
   *
   * @param phone Phone number to verify.
   * @param verificationCode Verification code.
   */
  public PhoneCode(final String phone, final String verificationCode) {
    this.phone = phone;
    this.verificationCode = verificationCode;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof PhoneCode)) {
        equals = false;
      } else {
        final PhoneCode phoneCode = (PhoneCode) o;
        if (phone != null ? !phone.equals(phoneCode.phone) : phoneCode.phone != null) {
          equals = false;
        } else if (verificationCode != null ? !verificationCode.equals(phoneCode.verificationCode) : phoneCode.verificationCode != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    int result = phone != null ? phone.hashCode() : 0;
    result = 31 * result + (verificationCode != null ? verificationCode.hashCode() : 0);
    return result;
  }
}
