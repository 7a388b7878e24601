/*
 * Pairs a profile with a login, both fixed at construction, and exposes only the login.
 */
package se.bratato.api.models.request;

/**
 * Represents the account to register.
 */
public class Account {
  private final Profile profile;
  private final Login login;

  public Account(final Profile profile, final Login login) {
    this.profile = profile;
    this.login = login;
  }

  public Login getLogin() {
    return login;
  }
}
