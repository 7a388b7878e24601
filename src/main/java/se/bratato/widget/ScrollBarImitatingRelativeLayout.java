package se.bratato.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Layout that draws its scrollbars using the values of a {@link ScrollBarImitator}.
 * A child with the id "android:id/list" that implements ScrollBarImitator is attached
 * automatically after inflation.
 */
public class ScrollBarImitatingRelativeLayout extends RelativeLayout {

	/**
	 * Interface for a view whose scroll state is imitated by a {@link ScrollBarImitatingRelativeLayout}.
	 * The layout uses the values returned by these methods to compute and draw its own scrollbars.
	 */
	public interface ScrollBarImitator {

		void attachTo(ScrollBarImitatingRelativeLayout root);

		/**
		 * @return true if the horizontal scrollbar should be enabled
		 */
		boolean isHorizontalBarEnabled();

		/**
		 * @return true if the vertical scrollbar should be enabled
		 */
		boolean isVerticalBarEnabled();

		/**
		 * @return the horizontal scroll extent
		 * @see #horizontalRange()
		 * @see #horizontalOffset()
		 */
		int horizontalExtent();

		/**
		 * @return the horizontal scroll offset
		 * @see #horizontalRange()
		 */
		int horizontalOffset();

		/**
		 * @return the horizontal scroll range
		 */
		int horizontalRange();

		/**
		 * @return the vertical scroll offset
		 * @see #verticalRange()
		 */
		int verticalOffset();

		/**
		 * @return the vertical scroll extent
		 * @see #verticalOffset()
		 * @see #verticalRange()
		 */
		int verticalExtent();

		/**
		 * @return the vertical scroll range
		 */
		int verticalRange();

	}

	private ScrollBarImitator imitator;

	public ScrollBarImitatingRelativeLayout(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public ScrollBarImitatingRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public ScrollBarImitatingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setImitateView(ScrollBarImitator imitator) {
		this.imitator = imitator;

		// Update the flags for vertical/horizontal bars
		setHorizontalScrollBarEnabled(imitator.isHorizontalBarEnabled());
		setVerticalScrollBarEnabled(imitator.isVerticalBarEnabled());

		// Copy the scrollbar appearance if the imitator is a view
		if (imitator instanceof View) {
			View view = (View) imitator;

			setVerticalScrollbarPosition(view.getVerticalScrollbarPosition());

			if (Build.VERSION.SDK_INT >= 16) {
				setScrollbarFadingEnabled(view.isScrollbarFadingEnabled());
				setScrollBarFadeDuration(view.getScrollBarFadeDuration());
				setScrollBarSize(view.getScrollBarSize());
				setScrollBarStyle(view.getScrollBarStyle());
				setScrollBarDefaultDelayBeforeFade(view.getScrollBarDefaultDelayBeforeFade());
			}
		}
	}

	public ScrollBarImitator getImitateView() {
		return imitator;
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return imitator != null ? imitator.horizontalExtent() : super.computeHorizontalScrollExtent();
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return imitator != null ? imitator.horizontalRange() : super.computeHorizontalScrollRange();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return imitator != null ? imitator.horizontalOffset() : super.computeHorizontalScrollOffset();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return imitator != null ? imitator.verticalExtent() : super.computeVerticalScrollExtent();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return imitator != null ? imitator.verticalOffset() : super.computeVerticalScrollOffset();
	}

	@Override
	public int computeVerticalScrollRange() {
		return imitator != null ? imitator.verticalRange() : super.computeVerticalScrollRange();
	}

	@Override
	public boolean awakenScrollBars() {
		return super.awakenScrollBars();
	}

	@Override
	public boolean awakenScrollBars(int startDelay) {
		return super.awakenScrollBars(startDelay);
	}

	@Override
	public boolean awakenScrollBars(int startDelay, boolean invalidate) {
		return super.awakenScrollBars(startDelay, invalidate);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Attach the list view if it implements the imitator interface.
		View list = findViewById(android.R.id.list);
		if (list instanceof ScrollBarImitator) {
			((ScrollBarImitator) list).attachTo(this);
		}
	}
}
