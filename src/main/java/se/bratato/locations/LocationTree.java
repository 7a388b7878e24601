/*
 * Turns a GetLocations response into linked LocationNode objects and a list of LocationGroup
 * objects. build makes one node per location, then links each node to the children its child ids
 * name, then marks every node that a group item points at as in a group, copying the item's
 * emphasis. Groups and child lists that would end up empty are left out. The built nodes have no
 * shared root: createRoot makes one separately and becomes the parent of the children it is given.
 */
package se.bratato.locations;

import com.efritin.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.bratato.api.models.response.Geography;
import se.bratato.api.models.response.GetLocations;
import se.bratato.api.models.response.Group;
import se.bratato.api.models.response.GroupItem;
import se.bratato.resources.StringResources;

public class LocationTree {

    private final List<LocationNode> locations;
    private final List<LocationGroup> groups;

    private LocationTree(final List<LocationNode> locations, final List<LocationGroup> groups) {
        this.locations = locations;
        this.groups = groups;
    }

    public List<LocationNode> getLocations() {
        return locations;
    }

    public List<LocationGroup> getGroups() {
        return groups;
    }

    public static LocationTree build(final GetLocations allLocations) {
        final List<GetLocations.Location> locations = allLocations.getLocations();
        // Keyed by id; if two locations share an id, the later one replaces the earlier in the
        // map, but both stay in the list.
        final Map<Integer, LocationNode> nodeMap = new LinkedHashMap<>();
        final List<LocationNode> list = new ArrayList<>();

        // Create all location nodes
        for (GetLocations.Location location : locations) {
            final LocationNode node = new LocationNode(location);
            nodeMap.put(node.getId(), node);
            list.add(node);
        }

        // Create parent/child relationships
        for (LocationNode node : list) {
            if (node.childIds != null && !node.childIds.isEmpty()) {
                List<LocationNode> children = new ArrayList<>();

                for (Integer id : node.childIds) {
                    // Child ids that match no location are skipped without error.
                    final LocationNode child = nodeMap.get(id);
                    if (child != null) {
                        children.add(child);
                        // If several nodes list the same child, the last one processed becomes its
                        // parent.
                        child.parent = node;
                    }
                }

                // When no child id resolves, children stays null, so isLeaf reports true.
                if (!children.isEmpty()) {
                    node.children = children;
                }
            }
        }

        List<LocationGroup> groups = new ArrayList<>();
        for (Group group : allLocations.getGroups()) {
            final LocationGroup locationGroup = new LocationGroup(group);

            if (group.getItems() != null && !group.getItems().isEmpty()) {
                List<LocationNode> electives = new ArrayList<>();

                for (GroupItem item : group.getItems()) {
                    // Group items whose location id matches no node are skipped.
                    final LocationNode selectable = nodeMap.get(item.getLocation());
                    if (selectable != null) {
                        selectable.inGroup = true;
                        // A node listed in several groups keeps the emphasis of the last item that
                        // named it.
                        selectable.emphasized = item.getEmphasize();
                        electives.add(selectable);
                    }
                }

                // A group whose items all fail to resolve is not added, so every returned group
                // has at least one location.
                if (!electives.isEmpty()) {
                    locationGroup.locations = electives;
                    groups.add(locationGroup);
                }
            }
        }

        return new LocationTree(list, groups);
    }

    /**
     * Adds to a copied Group the resolved nodes of its items; locations stays null until build
     * sets it.
     */
    public static class LocationGroup extends Group {
        private List<LocationNode> locations;

        LocationGroup(Group group) {
            super(group);
        }

        public List<LocationNode> getLocations() {
            return locations;
        }
    }

    public static class LocationNode {
        private int locationId;
        private String name;
        private LocationNode parent;
        private List<LocationNode> children;
        private List<Integer> childIds;
        private boolean emphasized;
        private boolean inGroup;
        private boolean deactivated;
        /**
         * Only set by createRoot; getTitle then shows a fixed resource string instead of the name,
         * which a root never has.
         */
        private boolean isBackToAll;
        private Geography geography;

        private LocationNode() {
            // Used by static factory method
        }

        private LocationNode(GetLocations.Location location) {
            locationId = location.getId();
            name = location.getName();
            childIds = location.getChildren();
            deactivated = location.isDeactivated();
            geography = location.getGeography();
        }

        /**
         * Factory method for root location.
         * @param id id
         * @param children children
         * @return a root location
         */
        public static LocationNode createRoot(int id, List<LocationNode> children) {
            LocationNode rootLocation = new LocationNode();
            rootLocation.locationId = id;
            rootLocation.children = children;
            rootLocation.isBackToAll = true;

            // Overwrites each child's existing parent, so walking up from these nodes reaches the
            // new root.
            for (LocationNode location : children) {
                location.parent = rootLocation;
            }

            return rootLocation;
        }

        public String getTitle() {
            return isBackToAll ? StringResources.getString(R.string.back_to_all_locations_country) : name;
        }

        public int getId() {
            return locationId;
        }

        public LocationNode getParent() {
            return parent;
        }

        public List<LocationNode> getChildren() {
            return children;
        }

        public boolean isSelectable() {
            // A node with no parent counts as selectable even outside any group. For example, a
            // root from createRoot is selectable, while its direct children are selectable only if
            // a group named them.
            return inGroup || parent == null;
        }

        public boolean isLeaf() {
            return children == null || children.isEmpty();
        }

        public boolean isDeactivated() {
            return deactivated;
        }

        public Geography getGeography() {
            return geography;
        }

        public boolean hasGeography() {
            return geography != null;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof LocationNode)) return false;

            LocationNode that = (LocationNode) obj;

            // Compares id, name, child ids, group flags and, recursively, the whole parent chain.
            // It ignores children, geography and deactivation, so hashCode below hashes the same
            // fields.
            if (emphasized != that.emphasized) return false;
            if (locationId != that.locationId) return false;
            if (inGroup != that.inGroup) return false;
            if (childIds != null ? !childIds.equals(that.childIds) : that.childIds != null)
                return false;
            if (name != null ? !name.equals(that.name) : that.name != null) return false;
            if (parent != null ? !parent.equals(that.parent) : that.parent != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination; including the parent's hash walks up the chain
            // just as equals does.
            int result = locationId;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (parent != null ? parent.hashCode() : 0);
            result = 31 * result + (childIds != null ? childIds.hashCode() : 0);
            result = 31 * result + (emphasized ? 1 : 0);
            result = 31 * result + (inGroup ? 1 : 0);
            return result;
        }
    }

}
