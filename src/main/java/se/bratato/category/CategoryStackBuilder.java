/*
 * Fills a SlidingStack with a category tree. The with* methods only set flags and return this, so
 * they must all be called before apply, which reads the flags at that moment. apply then creates
 * the root node from the source category and walks its subcategories recursively, adding one node
 * per active category and marking the selected one. The depth field is shared across the recursion
 * so that each call knows whether it is handling the root's direct children, which decides both
 * icon skipping and the extra all-ads entry.
 */
package se.bratato.category;

import com.efritin.R;

import java.util.List;

import se.bratato.api.models.AdType;
import se.bratato.resources.StringResources;
import se.bratato.widget.slidingstack.SlidingStack;
import se.bratato.widget.slidingstack.TreeNodeBuilder;

public class CategoryStackBuilder {

    private final Category source;
    private boolean includeRoot;
    private AdType adType;
    /**
     * Boxed so that null can mean no selection. addLevel compares it with equals against each
     * category id.
     */
    private Integer selectedId;
    /**
     * Current recursion level. It is 0 before the walk and 1 while the root's direct children are
     * visited. It rises on entry to addLevel and falls on exit, so it is back at 0 once apply
     * returns.
     */
    private int depth;
    private boolean skipRootIcon;
    private boolean showAllAdsHeader;
    private SlidingStack slidingStack;

    private CategoryStackBuilder(Category category) {
        source = category;
    }

    public static CategoryStackBuilder of(Category category) {
        return new CategoryStackBuilder(category);
    }

    public CategoryStackBuilder withAdType(AdType adType, int selectedId) {
        this.adType = adType;
        this.selectedId = selectedId;
        return this;
    }

    public CategoryStackBuilder withSelectedId(int selectedId) {
        this.selectedId = selectedId;
        return this;
    }

    public CategoryStackBuilder withRoot() {
        this.includeRoot = true;
        return this;
    }

    public CategoryStackBuilder withAllAdsHeader() {
        this.showAllAdsHeader = true;
        return this;
    }

    public CategoryStackBuilder withSkipRootIcon() {
        this.skipRootIcon = true;
        return this;
    }

    public void apply(SlidingStack slidingStack) {
        this.slidingStack = slidingStack;
        TreeNodeBuilder rootNode;
        if (source.hasIcon()) {
            rootNode = slidingStack.addRootWithDrawables(source.getId(), source.getName(), includeRoot, source.getIconRes(),
                    source.getIconResSelected());
        } else {
            rootNode = slidingStack.addRoot(source.getId(), source.getName(), includeRoot);
        }

        // With an ad type, the tree is first built with no selection. Selection is then tried with
        // each id from CategoryFilter.getCategoryIds, in order, and the first id for which
        // selectWithin returns true ends the loop.
        if (adType != null) {
            addLevel(rootNode, source.getSubCategories(), null);

            for (Integer id : CategoryFilter.getCategoryIds(adType)) {
                if (slidingStack.selectWithin(id, selectedId)) {
                    return;
                }
            }
        } else {
            addLevel(rootNode, source.getSubCategories(), selectedId);
        }
    }

    private void addLevel(TreeNodeBuilder parent, List<Category> categories, Integer selectedId) {
        depth++;
        if (categories != null) {
            for (Category category : categories) {
                // A deactivated category is dropped together with its whole subtree, because the
                // recursion happens only inside this branch.
                if (!category.isDeactivated()) {
                    
                    TreeNodeBuilder node;
                    // Typed categories get colour and mono icons except at the first level when
                    // skipRootIcon is set. For example, at depth 1 with skipRootIcon true the
                    // plain addChild is always used.
                    if (category.hasType() && !(skipRootIcon && depth == 1)) {
                        node = parent.addChildWithDrawables(category.getId(), category.getName(), category.getType().getColorIconResourceId(), category.getType().getMonoIconResourceId());
                    } else {
                        node = parent.addChild(category.getId(), category.getName());
                    }

                    if (selectedId != null && selectedId.equals(category.getId())) {
                        this.slidingStack.setSelected(node);
                    }

                    // For a first-level category that has children, an extra child is added with
                    // the same id and an all-ads label. It is added before the recursion, so it
                    // comes first among that node's children.
                    if (depth == 1 && showAllAdsHeader
                        && category.getSubCategories() != null && !category.getSubCategories().isEmpty()) {
                        node.addChild(category.getId(), StringResources.formatPhrase(R.string.all_ads_in_l1, "name", category.getName()));
                    }

                    // Recursive call.
                    addLevel(node, category.getSubCategories(), selectedId);
                }
            }
        }
        // Undoes the increment on the way out, so siblings visited by the caller's loop see the
        // caller's level again.
        depth--;
    }
}
