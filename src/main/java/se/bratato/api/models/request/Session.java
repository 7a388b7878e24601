package se.bratato.api.models.request;

/**
 * Represents the model to log in with when using the session endpoint.
 */
public class Session {

  private final String identifier;
  private final String password;

  /**
   * Constructor.
   *
   * @param identifier Account identifier.
   * @param password A password.
   */
  public Session(final String identifier, final String password) {
    this.identifier = identifier;
    this.password = password;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof Session)) {
        equals = false;
      } else {
        final Session session = (Session) o;
        if (identifier != null ? !identifier.equals(session.identifier) : session.identifier != null) {
          equals = false;
        } else if (password != null ? !password.equals(session.password) : session.password != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    return 31 * (identifier != null ? identifier.hashCode() : 0) + (password != null ? password.hashCode() : 0);
  }
}
