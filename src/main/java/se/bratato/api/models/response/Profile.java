/*
 * A profile's name and Integer location, compared by value with null-safe field checks.
 */
package se.bratato.api.models.response;

public class Profile {

    private String name;
    private Integer location;

    public String getName() {
        return name;
    }

    public Integer getLocation() {
        return location;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof Profile)) {
            result = false;
        } else {
            final Profile that = (Profile)o;
            // Two null names count as equal; a null against a set name does not.
            if (name != null ? !name.equals(that.name) : that.name != null) {
                result = false;
            } else if (location != null ? !location.equals(that.location) : that.location != null) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Combines both fields as 31 * nameHash + locationHash, null counting as 0, so it agrees
        // with equals.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (location != null ? location.hashCode() : 0);
        return result;
    }
}
