package se.bratato.api.models.request;

/**
 * Represents the model used to set a new password.
 */
public class ChangePassword {
  private final String password;

  public ChangePassword(final String password) {
    this.password = password;
  }
}
