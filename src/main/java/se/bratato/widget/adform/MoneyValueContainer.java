/*
 * Holds a focus flag set from outside rather than taken from child views, and reports it through
 * hasFocus and a single stored listener.
 */
package se.bratato.widget.adform;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Helper view for keeping track of focus over the children in MoneyAmountView.
 */
public class MoneyValueContainer extends LinearLayout {

	private boolean focused;
	private OnFocusChangeListener focusListener;

	public MoneyValueContainer(Context context) {
		super(context);
	}

	public MoneyValueContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoneyValueContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The listener fires on every call, even when the flag does not change.
	 */
	public void setHasFocus(boolean focus) {
		focused = focus;
		if (focusListener != null) {
			focusListener.onFocusChange(this, focused);
		}
	}

	@Override
	public boolean hasFocus() {
		return focused;
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		focusListener = l;
	}
}
