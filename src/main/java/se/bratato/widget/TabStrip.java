/*
 * Extends PagerSlidingTabStrip so each tab view's selected state follows the ViewPager's scroll
 * position. Text color lists and a text appearance read from XML are reapplied to text tabs, and
 * long-pressing a non-text tab shows its page title in a toast near it. A caller's page change
 * listener is only stored, and an internal listener registered once on the superclass updates the
 * selection before forwarding each call. Selection updates do nothing until setViewPager has
 * supplied a pager.
 */
package se.bratato.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;

public class TabStrip extends PagerSlidingTabStrip {

	private boolean autoSelectEnabled = true;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private ViewGroup tabContainer;
	private GestureDetector gestureDetector;
	private ColorStateList textColors;
	private int textAppearanceRes;
	/**
	 * -1 means no tab is selected; any other value is compared against child indices in
	 * updateSelection.
	 */
	private int selectedPosition = -1;

	public TabStrip(Context context) {
		this(context, null);
	}

	public TabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	/**
	 * If disabled, the selected position will not be updated when the pager is scrolled. This enables
	 * manual selection updates through `setSelection`.
	 *
	 * @param autoSelectEnabled True indicates whether auto selection updates are enabled.
	 */
	public void setAutoSelectEnabled(boolean autoSelectEnabled) {
		this.autoSelectEnabled = autoSelectEnabled;
	}

	/**
	 * Updates the selected position, which sets the selected state of the tab views.
	 *
	 * @param position The selected position that will receive the selected style.
	 */
	public void setSelection(int position) {
		// Skipping equal positions avoids walking every tab on each scroll callback that rounds to
		// the same page.
		if (position != selectedPosition) {
			selectedPosition = position;
			updateSelection();
		}
	}

	/**
	 * @return The position of the current selection. -1 if no selection.
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	private void updateSelection() {
		if (pager != null && tabContainer != null) {
			int itemCount = pager.getAdapter().getCount();
			// Bounded by both the adapter count and the child count, so a container lagging behind
			// the adapter is never indexed past its end.
			for (int i = 0; i < itemCount && i < tabContainer.getChildCount(); ++i) {
				View tabView = tabContainer.getChildAt(i);
				tabView.setSelected(selectedPosition == i);
				// Each tab mirrors the strip's enabled state, which is why setEnabled re-runs this
				// loop.
				tabView.setEnabled(isEnabled());
			}
		}
	}

	private void readAttributes(AttributeSet attrs) {
		if (attrs != null) {
			// Indices in the styled array follow the requested attribute order: 0 is textColor, 1
			// is textAppearance.
			TypedArray ta = getContext()
					.obtainStyledAttributes(attrs, new int[] { android.R.attr.textColor, android.R.attr.textAppearance });
			textColors = ta.getColorStateList(0);
			// 0 means no appearance was given, and applyTextStyle then leaves each tab's
			// appearance unchanged.
			textAppearanceRes = ta.getResourceId(1, 0);
			ta.recycle();
		}

		gestureDetector = new GestureDetector(getContext(), new LongPressListener());
		// The superclass holds its tab views in its first child; it is cached for selection and
		// long-press lookups.
		tabContainer = (ViewGroup) getChildAt(0);

		// Handle the underlying page change listener while proxying its functionality.
		super.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Update the selected position unless otherwise instructed to do otherwise.
				if (pager != null && autoSelectEnabled) {
					// Rounding picks the page covering most of the view: position 2 with offset
					// 0.6 gives 3, with offset 0.4 gives 2.
					int selectedPosition = Math.round(position + positionOffset);
					if (selectedPosition != TabStrip.this.selectedPosition) {
						setSelection(selectedPosition);
					}
				}

				// Proxy the rest of the calls to the original (user set) listener.
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (pageChangeListener != null) {
					pageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// Apply text style.
		applyTextStyle();
		// The superclass rebuilds its tab views here, so style and selected state must be applied
		// again to the new children.
		updateSelection();
	}

	@SuppressWarnings("deprecation")
	public void setTextColor(ColorStateList textColors) {
		this.textColors = textColors;
		if (this.textColors != null) {
			// The superclass takes a single color, so it gets the list's default while text tabs
			// receive the full list in applyTextStyle.
			super.setTextColor(this.textColors.getDefaultColor());
		}

		applyTextStyle();
	}

	@Override
	public void setTextColor(int textColor) {
		// Set this to `null` so we don't override any color state list.
		this.textColors = null;

		super.setTextColor(textColor);

		applyTextStyle();
	}

	@SuppressWarnings("deprecation")
	void applyTextStyle() {
		ViewGroup tabsContainer = (ViewGroup) this.getChildAt(0);
		int childCount = tabsContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = tabsContainer.getChildAt(i);
			if (!(view instanceof TextView)) {
				continue;
			}

			TextView tab = (TextView) view;
			if (textAppearanceRes != 0) {
				// Appearance is applied before the color so a color from the appearance cannot
				// replace the color state list.
				tab.setTextAppearance(getContext(), textAppearanceRes);
			}
			if (textColors != null) {
				tab.setTextColor(textColors);
			}
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	@Override
	public final void setViewPager(ViewPager pager) {
		this.pager = pager;
		super.setViewPager(pager);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector only observes the event; interception is still decided by the superclass.
		gestureDetector.onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateSelection();
	}

	class LongPressListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);

			for (int i = 0; i < tabContainer.getChildCount() && i < pager.getAdapter().getCount(); ++i) {
				View tab = tabContainer.getChildAt(i);
				// Only a pressed non-text tab qualifies, since a text tab already shows its title;
				// the loop stops at the first match.
				if (tab.isPressed() && !(tab instanceof TextView)) {
					CharSequence tabTitle = pager.getAdapter().getPageTitle(i);

					// Abort if there is no title to display.
					if (tabTitle == null) {
						break;
					}

					Rect displayFrame = new Rect();
					getRootView().getWindowVisibleDisplayFrame(displayFrame);

					int[] tabLocation = new int[2];
					tab.getLocationInWindow(tabLocation);
					// Window coordinates are shifted to be relative to the visible display frame,
					// in which the toast offsets are measured.
					tabLocation[0] -= displayFrame.left;
					tabLocation[1] -= displayFrame.top;
					int x = tabLocation[0] + tab.getWidth() / 2;
					int y = tabLocation[1] + tab.getHeight() / 2;

					// Put the toast close to the icon that was pressed.
					int gravity;
					// A tab wholly in the left half anchors left at its center, wholly right
					// anchors right with x from the right edge, otherwise x is the distance from
					// the frame center; frame 1080, tab at 900 wide 120 gives RIGHT with x = 1080
					// - 960 = 120.
					if (tabLocation[0] + tab.getWidth() < displayFrame.width() / 2) {
						gravity = Gravity.LEFT;
					} else if (tabLocation[0] > displayFrame.width() / 2) {
						gravity = Gravity.RIGHT;
						x = displayFrame.width() - x;
					} else {
						gravity = Gravity.CENTER_HORIZONTAL;
						x = x - (displayFrame.width() / 2);
					}
					// A tab in the lower half places the toast above it by measuring from the
					// bottom; otherwise it sits this strip's height below the tab's top.
					if (y > displayFrame.height() / 2) {
						gravity |= Gravity.BOTTOM;
						y = displayFrame.height() - tabLocation[1];
					} else {
						gravity |= Gravity.TOP;
						y = tabLocation[1] + getHeight();
					}

					Toast toast = Toast.makeText(getContext(), tabTitle, Toast.LENGTH_LONG);
					toast.setGravity(gravity, x, y);
					toast.show();

					break;
				}
			}
		}
	}
}
