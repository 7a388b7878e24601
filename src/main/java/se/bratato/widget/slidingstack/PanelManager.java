/*
 * Builds and animates the four stacked panels of a sliding tree picker: ancestor rows, the
 * selected row, and two child panels that take turns. The constructor adds one Panel per PanelType
 * in enum order, so each panel's list index and starting container position equal its type's
 * ordinal. Each animation starts from a height frozen by freezeHeights and ends by resetting the
 * panel to wrap_content; while the manager-wide animating flag is set, each change applies at once
 * instead.
 */
package se.bratato.widget.slidingstack;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;

import se.bratato.ui.DrawableUtils;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.BetterTextView;

class PanelManager {

	/**
	 * Declaration order fixes both the panels' order in the container and their indexes in the
	 * panels list; useNodeIcon picks node.icon over the tinted icon.
	 */
	private enum PanelType {
		PARENT(R.drawable.background_list_item, R.color.olive_soap, true, false),
		SELECTED(R.drawable.background_list_item_blue, R.color.pure_white, false, false),
		CHILD(R.drawable.background_list_item, R.color.primary_dark, true, true),
		CHILD_SWAP(R.drawable.background_list_item, R.color.primary_dark, true, true);

		private final int background;
		private final int textColor;
		private final boolean clickable;
		private final boolean useNodeIcon;

		PanelType(int background, int textColor, boolean clickable, boolean useNodeIcon) {
			this.background = background;
			this.textColor = textColor;
			this.clickable = clickable;
			this.useNodeIcon = useNodeIcon;
		}
	}

	/**
	 * One vertical column of rows, each row tagged with its TreeNode; its own animating field
	 * marks a running height animation and is separate from the manager flag read as
	 * PanelManager.this.animating.
	 */
	class Panel extends LinearLayout {
		private int color;
		private boolean animating;
		private PanelType type;

		private Panel(Context context, PanelType type) {
			super(context);
			setOrientation(VERTICAL);
			this.type = type;
			this.color = context.getResources().getColor(type.textColor);
		}

		void clear() {
			collapseToRows(0, new Runnable() {
				@Override
				public void run() {
					removeAllViews();
				}
			});
		}

		/**
		 * The first row's height is the unit, so the panel must hold a row; for example two rows
		 * of 48 px give 96. The callback and the reset to wrap_content run after the animation
		 * ends, or at once when the manager flag is set.
		 */
		void collapseToRows(int depth, final Runnable runThenAnimate) {
			if (PanelManager.this.animating) {
				runThenAnimate.run();
				resetHeight();
			} else {
				int rowHeight = getChildAt(0).getHeight() * depth;
				animating = true;
				ViewUtils.animateHeight(this, rowHeight, 200, interpolator, new Runnable() {
					@Override
					public void run() {
						animating = false;
						runThenAnimate.run();
						resetHeight();
					}
				});
			}
		}

		private void animateThen(final Runnable runThenAnimate) {
			if (PanelManager.this.animating) {
				runThenAnimate.run();
				resetHeight();
			} else {
				animating = true;
				ViewUtils.fadeOutAndCollapse(this, 200, interpolator, new Runnable() {
					@Override
					public void run() {
						animating = false;
						runThenAnimate.run();
						resetHeight();
					}
				});
			}
		}

		void collapse() {
			if (PanelManager.this.animating) {
				resetHeight();
			} else {
				// A height spec of 0 is UNSPECIFIED, so the target is the full height of the
				// current rows and the panel may grow or shrink to it.
				measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0);
				int targetHeight = getMeasuredHeight();
				animating = true;
				ViewUtils.animateHeight(this, targetHeight, 200, interpolator, new Runnable() {
					@Override
					public void run() {
						animating = false;
						resetHeight();
					}
				});
			}
		}

		SlidingStack.TreeNode nodeAt(int index) {
			return (SlidingStack.TreeNode) getChildAt(index).getTag();
		}

		void addNode(SlidingStack.TreeNode node) {
			BetterTextView row = (BetterTextView) inflater.inflate(R.layout.list_item_tree_node, this, false);
			row.setId(node.id);
			row.setText(node.text);
			row.setTextColor(color);

			// Set before styleRow, which may swap it for a borderless background on rows with a
			// node icon.
			ViewUtils.setBackgroundKeepPadding(row, getResources().getDrawable(type.background));

			row.setOnClickListener(type.clickable ? clickListener : null);
			row.setTag(node);
			styleRow(row, node);

			addView(row);
		}

		/**
		 * Pins the current pixel height so that changing rows does not resize the panel before the
		 * animation starts from it.
		 */
		private void freezeHeight() {
			getLayoutParams().height = getHeight();
		}

		private void resetHeight() {
			getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			requestLayout();
		}

		private void styleRow(BetterTextView row, SlidingStack.TreeNode node) {
			Drawable icon;
			if (type.useNodeIcon && node.icon != 0) {
				ViewUtils.setBackgroundKeepPadding(row, getResources().getDrawable(R.drawable.background_list_item_normal_no_border));

				icon = row.getContext().getResources().getDrawable(node.icon);
			} else if (!type.useNodeIcon && node.tintedIcon != 0) {
				icon = DrawableUtils.tintDrawable(getResources(), node.tintedIcon, color);
			} else {
				return;
			}

			row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
	}

	private static final Interpolator interpolator = new DecelerateInterpolator();

	private View.OnClickListener clickListener;
	private LayoutInflater inflater;

	/**
	 * Flipped by each swapChildren; picks which of CHILD and CHILD_SWAP plays the current role.
	 */
	private boolean swapped = true;
	private List<Panel> panels = new ArrayList<Panel>();
	private boolean animating;

	PanelManager(ViewGroup panelsContainer, View.OnClickListener clickListener) {
		this.inflater = (LayoutInflater) panelsContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.clickListener = clickListener;

		for (PanelType panelType : PanelType.values()) {
			Panel panel = new Panel(panelsContainer.getContext(), panelType);
			panelsContainer.addView(panel);
			panels.add(panel);
		}
	}

	void freezeHeights() {
		for (Panel panel : panels) {
			panel.freezeHeight();
		}
	}

	/**
	 * Checks only per-panel animations, not the manager flag; the stack ignores taps while this is
	 * true.
	 */
	boolean isAnimating() {
		for (Panel panel : panels) {
			if (panel.animating) {
				return true;
			}
		}

		return false;
	}

	void endAnimation() {
		animating = false;
	}

	void beginAnimation() {
		animating = true;
	}

	Panel parentPanel() {
		return panels.get(PanelType.PARENT.ordinal());
	}

	Panel selectedPanel() {
		return panels.get(PanelType.SELECTED.ordinal());
	}

	/**
	 * Between updates the next panel shows the selected node's children and the current one is
	 * empty, waiting to be filled.
	 */
	Panel nextChildPanel() {
		return swapped ? panels.get(PanelType.CHILD_SWAP.ordinal()) : panels.get(PanelType.CHILD.ordinal());
	}

	Panel currentChildPanel() {
		return swapped ? panels.get(PanelType.CHILD.ordinal()) : panels.get(PanelType.CHILD_SWAP.ordinal());
	}

	/**
	 * The filled current panel grows to its rows while the other fades out, is emptied and is
	 * moved to container index 2, above it; flipping swapped then makes the filled panel next.
	 * E.g. at start CHILD is current; after one swap CHILD is next and CHILD_SWAP is current.
	 */
	void swapChildren(final ViewGroup panelsContainer) {
		final Panel next = nextChildPanel();
		currentChildPanel().collapse();
		next.animateThen(new Runnable() {
			@Override
			public void run() {
				next.removeAllViews();
				panelsContainer.removeView(next);
				panelsContainer.addView(next, PanelType.CHILD.ordinal());
				panelsContainer.requestLayout();

				swapped = !swapped;
			}
		});
	}

}
