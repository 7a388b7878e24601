/*
 * Holds a list of locations and a list of groups, with value equality over both lists. Location
 * carries an id, a name, a list of child integers, a deactivated flag and geography, and compares
 * and hashes on all five.
 */
package se.bratato.api.models.response;

import java.util.List;

public class GetLocations {
    private List<Location> locations;
    private List<Group> groups;

    public List<Location> getLocations() {
        return locations;
    }

    public List<Group> getGroups() {
        return groups;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GetLocations)) return false;

        GetLocations that = (GetLocations) o;

        // Lists compare element by element in order, so the same locations in a different order
        // are unequal.
        if (groups != null ? !groups.equals(that.groups) : that.groups != null) return false;
        if (locations != null ? !locations.equals(that.locations) : that.locations != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines both fields with the multiply-by-31 scheme over the same fields equals
        // compares, so equal objects hash alike.
        int result = locations != null ? locations.hashCode() : 0;
        result = 31 * result + (groups != null ? groups.hashCode() : 0);
        return result;
    }

    public static class Location {
        private Integer id;
        private String name;
        private List<Integer> children;
        private Boolean deactivated;
        private Geography geography;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<Integer> getChildren() {
            return children;
        }

        /**
         * A missing flag reads as not deactivated, yet equals still tells null and false apart, so
         * two locations that both report not deactivated can be unequal.
         */
        public boolean isDeactivated() {
            return deactivated != null && deactivated;
        }

        public Geography getGeography() {
            return geography;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Location)) return false;

            Location location = (Location) o;

            if (children != null ? !children.equals(location.children) : location.children != null) return false;
            if (deactivated != null ? !deactivated.equals(location.deactivated) : location.deactivated != null)
                return false;
            if (geography != null ? !geography.equals(location.geography) : location.geography != null) return false;
            if (id != null ? !id.equals(location.id) : location.id != null) return false;
            if (name != null ? !name.equals(location.name) : location.name != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the five fields equals checks, with null counting as 0, so equal
            // locations get equal hashes.
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (children != null ? children.hashCode() : 0);
            result = 31 * result + (deactivated != null ? deactivated.hashCode() : 0);
            result = 31 * result + (geography != null ? geography.hashCode() : 0);
            return result;
        }
    }
}
