/*
 * Holds an email and password pair for signing in, compared and hashed by value over both fields;
 * the password can be replaced after construction but the email cannot.
 */
package se.bratato.api.models.request;

/**
 * Model used when signing into account.
 */
public class Login {
  private String email;
  private String password;

  public void setPassword(final String password) {
    this.password = password;
  }

  public Login(final String email, final String password) {
    this.email = email;
    this.password = password;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof Login)) {
        equals = false;
      } else {
        final Login login = (Login) o;
        // Two null emails match, while a null and a non-null email do not; the password is checked
        // only when the emails match.
        if (email != null ? !email.equals(login.email) : login.email != null) {
          equals = false;
        } else if (password != null ? !password.equals(login.password) : login.password != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    // Takes 31 times the email hash plus the password hash, with null counting as 0, so equal
    // logins hash alike.
    return 31 * (email != null ? email.hashCode() : 0) + (password != null ? password.hashCode() : 0);
  }
}
