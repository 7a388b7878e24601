package se.bratato.api.models.request;

/**
 * Represents the model used to update the profile.
 */
public class UpdateProfile {

  /** Profile to update. */
  private final Profile profile;

  /**
   * Constructor.
   *
   * @param profile Profile to update.
   */
  public UpdateProfile(final Profile profile) {
    this.profile = profile;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof UpdateProfile)) {
        equals = false;
      } else {
        final UpdateProfile that = (UpdateProfile) o;
        if (profile != null ? !profile.equals(that.profile) : that.profile != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    return profile != null ? profile.hashCode() : 0;
  }
}
