/*
 * Wraps an email address in a nested PasswordReset object, giving a two-level request body for a
 * password reset. Both levels compare and hash by value. The outer equality delegates to the inner
 * one, so two tokens are equal when their inner objects hold equal emails or are both null.
 */
package se.bratato.api.models.request;

/**
 * Represents a model used for reset password.
 *
 */
public class PasswordResetToken {

  /** Wrapper node for password_reset class. */
  private final PasswordReset passwordReset;

  /**
   * Inner holder of the email; its equality and hash follow the email's, and a null email hashes
   * to 0.
   */
  public static class PasswordReset {
    /** The e-mail address associated with the account. */
    private final String email;

    public PasswordReset(final String email) {
      this.email = email;
    }

    @Override
    public boolean equals(final Object o) {
      boolean equals = true;
      if (this != o) {
        if (!(o instanceof PasswordReset)) {
          equals = false;
        } else {
          final PasswordReset that = (PasswordReset) o;
          if (email != null ? !email.equals(that.email) : that.email != null) {
            equals = false;
          }
        }
      }
      return equals;
    }

    @Override
    public int hashCode() {
      return email != null ? email.hashCode() : 0;
    }
  }

  /**
   * Constructor.
   *
   * @param passwordReset The wrapped password reset.
   */
  public PasswordResetToken(final PasswordReset passwordReset) {
    // Stores the given reference as is; a null value is allowed and is handled by equals and
    // hashCode.
    this.passwordReset = passwordReset;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof PasswordResetToken)) {
        equals = false;
      } else {
        final PasswordResetToken that = (PasswordResetToken) o;
        if (passwordReset != null ? !passwordReset.equals(that.passwordReset) : that.passwordReset != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    // Delegates to the inner hash so that it agrees with the delegated equality, and gives 0 when
    // there is no inner object.
    return passwordReset != null ? passwordReset.hashCode() : 0;
  }
}
