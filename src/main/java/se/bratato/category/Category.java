/*
 * Builds a tree of category nodes from the backend's flat category list and records, for each
 * node, the ad types found in the leaves beneath it. buildTree makes one node per model, links
 * children to parents by id, marks parentless nodes as roots and then walks down from the roots to
 * fill allAdTypes. The public constructors build artificial nodes around existing ones: they set
 * each child's parent and copy the ad types the child has already collected, so children must be
 * filled before they are wrapped. equals and hashCode compare the parent only by id.
 */
package se.bratato.category;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import se.bratato.api.models.AdType;
import se.bratato.api.models.response.GetCategories;

public class Category {
    private Integer id;
    private String name;
    private boolean root;
    private List<Integer> childIds;
    private List<AdType> ownAdTypes;
    private GetCategories.Category.Type type;
    private boolean deactivated;
    private Category parent;
    private List<Category> subCategories;

    /**
     * Filled only by the constructors and collectAdTypes. The public constructors append each
     * child's list in turn, so the same ad type can appear more than once, e.g. two children
     * holding FOR_SALE give two entries.
     */
    private final List<AdType> allAdTypes = new ArrayList<>();

    private int iconRes;
    private int iconResSelected;
    private List<String> serpLayouts;
    private String defaultSerpLayout;

    /**
     * The given list must be non-null, since it is iterated. Each child's parent is repointed to
     * this new node, so wrapping existing nodes changes what their getParent returns.
     */
    public Category(int id, String name, List<Category> subCategories) {
        this.id = id;
        this.name = name;
        this.subCategories = subCategories;
        for (Category category : subCategories) {
            // When creating artificial categories such as back, all and filters make sure
            // we set the parent
            category.parent = this;

            allAdTypes.addAll(category.getAllAdTypes());
        }
    }

    /**
     * Same as the three-argument constructor, plus icons; an iconRes of 0 means no icon, as
     * hasIcon checks.
     */
    public Category(int id, String name, List<Category> subCategories, int iconRes, int iconResSelected) {
        this.id = id;
        this.name = name;
        this.iconRes = iconRes;
        this.iconResSelected = iconResSelected;
        this.subCategories = subCategories;
        for (Category category : subCategories) {
            // When creating artificial categories such as back, all and filters make sure
            // we set the parent
            category.parent = this;

            allAdTypes.addAll(category.getAllAdTypes());
        }
    }

    /**
     * Copies only backend data. Parent, subCategories and allAdTypes are left for buildTree to
     * fill, and childIds is kept so that buildTree can link children.
     */
    private Category(GetCategories.Category category) {
        id = category.getId();
        name = category.getName();
        childIds = category.getChildren();
        ownAdTypes = category.getAdTypes();
        type = category.getType();
        deactivated = category.isDeactivated();
        serpLayouts = category.getAvailableSerpLayouts();
        defaultSerpLayout = category.getDefaultSerpLayout();
    }

    public Category(int id, String name, List<Category> subCategories, GetCategories.Category.Type
            type, Boolean deactivated) {
        this(id, name, subCategories);
        this.type = type;
        // A null deactivated flag counts as false.
        this.deactivated = deactivated != null && deactivated;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public GetCategories.Category.Type getType() {
        return type;
    }

    public Category getParent() {
        return parent;
    }

    public boolean hasType() {
        return type != null;
    }

    public List<Category> getSubCategories() {
        return subCategories;
    }

    public List<AdType> getAllAdTypes() {
        return allAdTypes;
    }

    /**
     * buildTree sets the root flag on parentless nodes, so they still count as roots after an
     * artificial wrapper becomes their parent.
     */
    public boolean isRoot() {
        return root || parent == null;
    }

    /**
     * buildTree leaves subCategories null when none of a node's child ids resolves, so such a node
     * is a leaf.
     */
    public boolean isLeaf() {
        return subCategories == null || subCategories.isEmpty();
    }

    public boolean containsAdType(AdType adType) {
        return allAdTypes.contains(adType);
    }

    public boolean hasIcon() {
        return iconRes != 0;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getIconResSelected() {
        return iconResSelected;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public List<String> getSerpLayouts() {
        return serpLayouts;
    }

    public String getDefaultSerpLayout() {
        return defaultSerpLayout;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Category)) {
            return false;
        }

        Category category = (Category) o;

        // The parent is compared by id only, because comparing it in full would compare its
        // subCategories, which contain this node, and recurse without end.
        return root == category.root
                && deactivated == category.deactivated
                && iconRes == category.iconRes
                && iconResSelected == category.iconResSelected
                && (id != null ? id.equals(category.id) : category.id == null)
                && (name != null ? name.equals(category.name) : category.name == null)
                && (childIds != null ? childIds.equals(category.childIds) : category.childIds == null)
                && (ownAdTypes != null ? ownAdTypes.equals(category.ownAdTypes) : category.ownAdTypes == null)
                && type == category.type
                && (serpLayouts != null ? serpLayouts.equals(category.serpLayouts) : category.serpLayouts == null)
                && (defaultSerpLayout != null ? defaultSerpLayout.equals(category.defaultSerpLayout) : category.defaultSerpLayout == null)
                && (parent != null ? category.parent != null && (parent.id != null ? parent.id.equals(category.parent.id) : category.parent.id == null) : category.parent == null)
                && (subCategories != null ? subCategories.equals(category.subCategories) : category.subCategories == null)
                && (allAdTypes != null ? allAdTypes.equals(category.allAdTypes) : category.allAdTypes == null);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals, again taking the parent only by id, so equal categories
        // hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (childIds != null ? childIds.hashCode() : 0);
        result = 31 * result + (ownAdTypes != null ? ownAdTypes.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (serpLayouts != null ? serpLayouts.hashCode() : 0);
        result = 31 * result + (defaultSerpLayout != null ? defaultSerpLayout.hashCode() : 0);
        result = 31 * result + (parent != null && parent.id != null ? parent.id.hashCode() : 0);
        result = 31 * result + (subCategories != null ? subCategories.hashCode() : 0);
        result = 31 * result + (allAdTypes != null ? allAdTypes.hashCode() : 0);
        result = 31 * result + (root ? 1 : 0);
        result = 31 * result + (deactivated ? 1 : 0);
        result = 31 * result + iconRes;
        result = 31 * result + iconResSelected;
        return result;
    }

    /**
     * Returns every built category in input order, not only the roots. Example: A(id 1, children
     * [2, 9]) and B(id 2) give B the parent A and give A the subCategories [B]; id 9 is skipped. A
     * has no parent, so it becomes a root.
     */
    public static List<Category> buildTree(GetCategories categories) {
        List<GetCategories.Category> models = categories.getCategories();
        Map<Integer, Category> indexById = new LinkedHashMap<>();
        List<Category> buildCategories = new ArrayList<>();
        for (GetCategories.Category model : models) {
            final Category category = new Category(model);
            // With duplicate ids the later model replaces the earlier one in the index, but both
            // stay in the returned list.
            indexById.put(category.getId(), category);
            buildCategories.add(category);
        }

        // A child listed under two parents appears in both lists, but its parent is whichever of
        // them comes later in the input.
        for (Category category : buildCategories) {
            if (category.childIds != null && !category.childIds.isEmpty()) {
                List<Category> subCategories = new ArrayList<>();
                for (Integer childId : category.childIds) {
                    final Category sub = indexById.get(childId);
                    if (sub != null) {
                        subCategories.add(sub);
                        sub.parent = category;
                    }
                }
                if (!subCategories.isEmpty()) {
                    category.subCategories = subCategories;
                }
            }
        }

        List<Category> roots = new ArrayList<>();
        for (Category category : buildCategories) {
            if (category.isRoot()) {
                category.root = true;
                roots.add(category);
            }
        }

        // Ad types are filled top-down from the roots, so only nodes reachable from a root get
        // them.
        collectAdTypes(roots);

        return buildCategories;
    }

    /**
     * A leaf takes its own ad types; an inner node takes the union of its children's and ignores
     * its own. Example: leaves X [FOR_SALE] and Y [TO_BUY, FOR_SALE] under P give P [FOR_SALE,
     * TO_BUY], in first-seen order.
     */
    private static LinkedHashSet<AdType> collectAdTypes(List<Category> subCategories) {
        LinkedHashSet<AdType> allTypes = new LinkedHashSet<>();
        for (Category category : subCategories) {
            LinkedHashSet<AdType> adTypes;
            if (category.isLeaf()) {
                adTypes = new LinkedHashSet<>(category.ownAdTypes);
            } else {
                adTypes = collectAdTypes(category.getSubCategories());
            }
            category.allAdTypes.addAll(adTypes);
            allTypes.addAll(adTypes);
        }
        return allTypes;
    }
}
