/*
 * Holds a profile name and an optional integer location, compared and hashed by value over both
 * fields.
 */
package se.bratato.api.models.request;

public class Profile {
  private final String name;
  private Integer location;

  public Profile(final String name, final Integer location) {
    this.name = name;
    this.location = location;
  }

  public Profile(final String name) {
    // Delegates with a null location, so this form is equal to the two-argument form called with
    // null.
    this(name, null);
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof Profile)) {
        equals = false;
      } else {
        final Profile profile = (Profile) o;

        if (name != null ? !name.equals(profile.name) : profile.name != null) {
          equals = false;
        } else if (location != null ? !location.equals(profile.location) : profile.location != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    int result = name != null ? name.hashCode() : 0;
    // For example, a null name with location 5 hashes to 31*0+5 = 5.
    result = 31 * result + (location != null ? location.hashCode() : 0);
    return result;
  }
}
