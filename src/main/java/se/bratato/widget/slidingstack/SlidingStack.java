/*
 * A vertical widget for walking a tree of labelled rows: ancestors sit in one panel, the selected
 * row in another, and its children below. Callers build the tree through addRoot and the returned
 * TreeNodeBuilder, then select by id or let the user tap rows. Each selection goes through
 * updateStack, which freezes panel heights, moves rows by comparing the new depth with
 * currentDepth, fills the empty child panel and starts the swap. Programmatic selection replays
 * each level from the root with animation turned off.
 */
package se.bratato.widget.slidingstack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SlidingStack extends LinearLayout {

	private PanelManager panels;

	private TreeNode selectedRoot;
	private TreeNode selected;
	private TreeNode root;
	private boolean flat;

	private OnItemSelectedListener itemSelectedListener;
	/**
	 * Depth of the node last given to updateStack; compared with the next node's depth to choose
	 * which way the stack moves.
	 */
	private int currentDepth;
	private boolean outsidePostAd;

	public SlidingStack(Context context) {
		super(context);
		setup();
	}

	public SlidingStack(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public SlidingStack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public void setOutsidePostAd(boolean value) {
		this.outsidePostAd = value;
	}

	private void setup() {
		setOrientation(VERTICAL);
		panels = new PanelManager(this, new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!panels.isAnimating()) {
					TreeNode node = (TreeNode) view.getTag();
					selected = node;
					// selectedRoot only ever holds the root or a first-level node.
					if (node.depth <= 1) {
						selectedRoot = node;
					}
					if (itemSelectedListener != null) {
						itemSelectedListener.onLeafStateChanged(selected.children.isEmpty());
					}
					// with outsidePostAd set, selecting a leaf leaves the
					// stack as it is
					if (!(outsidePostAd && selected.children.isEmpty())) {
						updateStack(node);
					}
				}
			}
		});

		// Sample tree shown in the layout editor preview.
		if (isInEditMode()) {
			TreeNodeBuilder first = addRoot(0, "Root", true).addChild(1, "First level");
			TreeNodeBuilder second = first.addChild(1, "Second level");
			setSelected(second);
			second.addChild(1, "Third level row 1");
			second.addChild(1, "Third level row 2");
		}
	}

	/**
	 * With selectable true the root is never placed in the selected panel; otherwise it appears
	 * there right away.
	 */
	public TreeNodeBuilder addRoot(int id, String label, boolean selectable) {
		root = new TreeNode(0, null, id, label);
		selectedRoot = root;
		selected = root;
		flat = selectable;
		if (!selectable) {
			panels.selectedPanel().addNode(root);
		}
		return root;
	}

	public TreeNodeBuilder addRootWithDrawables(int id, String label, boolean selectable, int icon, int tintedIcon) {
		root = new TreeNode(0, null, id, label, icon, tintedIcon);
		selectedRoot = root;
		selected = root;
		flat = selectable;
		if (!selectable) {
			panels.selectedPanel().addNode(root);
		}
		return root;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.itemSelectedListener = listener;
	}

	public Integer getSelectedId() {
		return selected == null ? null : selected.id;
	}

	public Integer getSelectedRootId() {
		return selectedRoot == null ? null : selectedRoot.id;
	}

	public void setSelected(TreeNodeBuilder node) {
		if (!(node instanceof TreeNode)) {
			throw new IllegalArgumentException("Wrong type of row provided");
		}
		// Makes every panel change in the level-by-level replay happen at once, without animation.
		panels.beginAnimation();
		setSelected((TreeNode) node);
		panels.endAnimation();
	}

	/**
	 * Depth-first search over the whole tree; with repeated ids the first match in preorder wins,
	 * and with none the selection stays as is.
	 */
	public boolean selectById(int id) {
		final TreeNode node = findNode(Arrays.asList(root), id);
		if (node != null) {
			setSelected((TreeNodeBuilder) node);
		}
		return node != null;
	}

	/**
	 * parentId must belong to a direct child of the root; the search then covers that child,
	 * itself included, and its subtree.
	 */
	public boolean selectWithin(int parentId, int id) {
		final TreeNode parent = findChild(parentId);
		if (parent != null) {
			final TreeNode node = findNode(Arrays.asList(parent), id);
			if (node != null) {
				setSelected((TreeNodeBuilder) node);
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private TreeNode findChild(int id) {
		for (TreeNode node : root.children) {
			if (node.id == id) {
				return node;
			}
		}
		return null;
	}

	private TreeNode findNode(List<TreeNode> children, int id) {

		for (TreeNode child : children) {
			if (child.id == id) {
				return child;
			}

			final TreeNode result = findNode(child.children, id);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Recurses to the root first, so the root check runs before any panel changes, then updates
	 * the stack once per level on the way back down. E.g. a depth-2 node runs updateStack for the
	 * root, its parent, then itself.
	 */
	private void setSelected(TreeNode node) {
		if (node.parent == null) {
			// A top ancestor other than the current root means the node is not part of this tree,
			// such as one replaced by a later addRoot.
			if (node.depth != 0 || node != root) {
				throw new IllegalArgumentException("Row does not exist in the stack");
			}
		} else {
			setSelected(node.parent);
		}
		selected = node;
		if (node.depth <= 1) {
			selectedRoot = node;
		}
		updateStack(node);
	}

	private void updateStack(final TreeNode node) {
		final PanelManager.Panel currentChildPanel = panels.currentChildPanel();
		final PanelManager.Panel parentPanel = panels.parentPanel();
		final PanelManager.Panel selectedPanel = panels.selectedPanel();

		panels.freezeHeights();

		if (node.depth > currentDepth) { // going one (or more) level down
			if (currentDepth == 0) { // first level being set, specially
				// needs to keep the root
				parentPanel.addNode(root);
				parentPanel.collapse();
			} else { // middle of the tree
				// Row 0 of the selected panel is the previously selected node, which becomes the
				// deepest ancestor.
				parentPanel.addNode(selectedPanel.nodeAt(0));
				parentPanel.collapse();
			}

			selectedPanel.removeAllViews(); // remove any previously
											// selected items
			selectedPanel.addNode(node);
			selectedPanel.collapse();
		} else { // not going down
			if (node.depth == 0) { // going to root
				// clean all panels, set selection
				parentPanel.clear();

				if (flat) {
					selectedPanel.clear();
				} else {
					selectedPanel.removeAllViews();
					selectedPanel.addNode(node);
				}
			} else { // going or still at the second+ level - need the child
				// view
				parentPanel.collapseToRows(node.depth, new Runnable() {
					@Override
					public void run() {
						for (int i = parentPanel.getChildCount() - 1; i >= 0; i--) {

							final View aChild = parentPanel.getChildAt(i);

							parentPanel.removeViewAt(i);

							if (aChild.getTag() == node) {
								break;
							}
						}
					}
				});

				selectedPanel.removeAllViews(); // remove any previously
												// selected items
				selectedPanel.addNode(node);
			}
		}

		// currentChildPanel is empty here; swapChildren grows it to fit these rows and fades out
		// the old ones.
		for (TreeNode child : node.children) {
			currentChildPanel.addNode(child);
		}

		// animating
		panels.swapChildren(this);

		currentDepth = node.depth;
	}

	/**
	 * Inner class so createChild can read the stack's selected node and panels; the root has depth
	 * 0 and each child its parent's depth plus one.
	 */
	class TreeNode implements TreeNodeBuilder {
		final TreeNode parent;
		final int id;
		final int depth;
		final String text;
		final List<TreeNode> children = new ArrayList<TreeNode>();
		final int tintedIcon;
		final int icon;

		private TreeNode(int depth, TreeNode parent, int id, String text, int icon, int tintedIcon) {
			this.parent = parent;
			this.id = id;
			this.text = text;
			this.icon = icon;
			this.tintedIcon = tintedIcon;
			this.depth = depth;
		}

		private TreeNode(int depth, TreeNode parent, int id, String text) {
			this(depth, parent, id, text, 0, 0);
		}

		@Override
		public TreeNodeBuilder addChild(int id, String label) {
			return createChild(id, label, 0, 0);
		}

		@Override
		public TreeNodeBuilder addChildWithDrawables(int id, String label, int icon, int tintedIcon) {
			return createChild(id, label, icon, tintedIcon);
		}

		public TreeNode createChild(int id, String text, int icon, int tintedIcon) {
			TreeNode newChild = new TreeNode(depth + 1, this, id, text, icon, tintedIcon);
			children.add(newChild);
			// nextChildPanel is the panel showing the selected node's children, so the new row
			// appears at once.
			if (selected == this) { // only add to the UI if this row is selected
				panels.nextChildPanel().addNode(newChild);
			}
			return newChild;
		}
	}

	public interface OnItemSelectedListener {
		void onLeafStateChanged(boolean isLeaf);
	}

}
