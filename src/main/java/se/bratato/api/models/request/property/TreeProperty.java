/*
 * Describes a two-level choice as a key plus a Parent node and a Child node, each holding its own
 * key and value, under the tag "tree". Equality compares tag and key, then delegates to
 * Parent.equals and Child.equals. hashCode chains the same four parts, so equal trees share a
 * hash. A Parent never equals a Child, because each node class checks its own type with
 * instanceof.
 */
package se.bratato.api.models.request.property;

/**
 * Represents a tree property.
 */
public class TreeProperty implements Property {

    private final String type = "tree";
    private final String key;
    /**
     * Either node may be null; a null node matches only a null node.
     */
    private final Parent parent;
    private final Child child;

    public TreeProperty(String key, Parent parent, Child child) {
        this.key = key;
        this.parent = parent;
        this.child = child;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        // isEqual stays false for a null or foreign argument; result records the field checks once
        // the argument is known to be a TreeProperty.
        boolean isEqual = false;
        if (this == o) {
            isEqual = true;
        } else if (o instanceof TreeProperty) {
            TreeProperty that = (TreeProperty) o;
            if (type != null ? !type.equals(that.type) : that.type != null) {
                result = false;
            } else {
                if (key != null ? !key.equals(that.key) : that.key != null) {
                    result = false;
                } else {
                    // Delegates to the node classes, so matching parents need equal keys and equal
                    // values.
                    if (parent != null ? !parent.equals(that.parent) : that.parent != null) {
                        result = false;
                    } else {
                        if (child != null ? !child.equals(that.child) : that.child != null) {
                            result = false;
                        }
                    }
                }
            }
            isEqual = result;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        int typeHash = (type != null ? type.hashCode() : 0) * 31;
        int keyHash = ((key != null ? key.hashCode() : 0) + typeHash) * 31;
        // A tree with a null key and null nodes hashes to tag hash * 961. The child's hash is
        // added last, without a further multiply.
        return ((parent != null ? parent.hashCode() : 0) + keyHash) * 31 + (child != null ? child.hashCode() : 0);
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Represents a parent point in the tree.
     */
    public static class Parent {

        /**
         * Not final, but private with no setters here, so the pair is fixed once constructed.
         */
        private String key;
        private String value;

        public Parent(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (this != o) {
                if (!(o instanceof Parent)) {
                    result = false;
                } else {
                    Parent that = (Parent) o;
                    // Key first, then value; a null key or value matches only null.
                    if (key != null ? key.equals(that.key) : that.key == null) {
                        if (value != null ? !value.equals(that.value) : that.value != null) {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Parent(null, "x") hashes to 0 * 31 + 120 = 120.
            return (key != null ? key.hashCode() : 0) * 31 + (value != null ? value.hashCode() : 0);
        }
    }

    /**
     * Represents a child point in the tree.
     */
    public static class Child {

        /**
         * Same shape as Parent, but a distinct type, so equals keeps the two levels apart.
         */
        private String key;
        private String value;

        public Child(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (this != o) {
                if (!(o instanceof Child)) {
                    result = false;
                } else {
                    Child that = (Child) o;
                    // Same rules as Parent.equals: key first, then value, with nulls matching only
                    // nulls.
                    if (key != null ? key.equals(that.key) : that.key == null) {
                        if (value != null ? !value.equals(that.value) : that.value != null) {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Child("x", null) hashes to 120 * 31 = 3720, so swapping key and value changes the
            // hash.
            return (key != null ? key.hashCode() : 0) * 31 + (value != null ? value.hashCode() : 0);
        }
    }
}
