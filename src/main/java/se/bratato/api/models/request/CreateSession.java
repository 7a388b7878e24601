package se.bratato.api.models.request;

/**
 * Represents the model used to sign in with an identifier and a password.
 */
public class CreateSession {
  private final Session session;

  public CreateSession(final Session session) {
    this.session = session;
  }
}
