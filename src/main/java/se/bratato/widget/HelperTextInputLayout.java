/*
 * Extends the design-library text input layout with a helper line that appears under the field
 * while its EditText has focus, and never at the same time as the error line. The constructor
 * reads the helper text and color from XML. addView hooks a focus listener onto the EditText
 * child, and that listener turns the helper on or off through setHelperTextEnabled and
 * setHelperText. setHelperTextEnabled and setErrorEnabled switch each other off, and the flags
 * helperEnabled and errorEnabled record which line is currently shown.
 */
package se.bratato.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.efritin.R;


public class HelperTextInputLayout extends TextInputLayout {
	/**
	 * Shared by every instance for both the fade-in and the fade-out of the helper line.
	 */
	static final Interpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();
	private TextView helperTextView;
	private boolean helperEnabled = false;
	private boolean errorEnabled = false;
	/**
	 * Read only when the helper TextView is created, so changing this or helperTextColor takes
	 * effect the next time the helper is enabled, not on a line already showing.
	 */
	private int helperTextAppearance = R.style.HelperTextAppearance;
	private ColorStateList helperTextColor;
	private CharSequence helperText;

	/**
	 * Leaves helperText null, so focus alone shows no helper here until setHelperText supplies
	 * one.
	 */
	public HelperTextInputLayout(Context context) {
		super(context);
	}

	public HelperTextInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = getContext()
				.obtainStyledAttributes(attrs, R.styleable.HelperTextInputLayout, 0, 0);

		try {
			helperTextColor = a.getColorStateList(R.styleable.HelperTextInputLayout_helperLabelColor);
			helperText = a.getText(R.styleable.HelperTextInputLayout_helperLabel);
		} finally {
			a.recycle();
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// The helper TextView added later also passes through here, but only an EditText gets the
		// focus listener, and it replaces any focus listener set on that EditText earlier.
		if (child instanceof EditText) {
			((EditText) child).setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean focused) {
					// While an error is shown, focus changes leave the helper alone. Otherwise
					// gaining focus with non-empty text creates and fades in the helper, and
					// losing focus removes it.
					if (!isErrorEnabled()) {
						setHelperTextEnabled(focused && !TextUtils.isEmpty(helperText));
						if (focused) {
							setHelperText(helperText);
						}
					}
				}
			});
		}
	}

	public int getHelperTextAppearance() {
		return this.helperTextAppearance;
	}

	public void setHelperTextAppearance(int helperTextAppearance) {
		this.helperTextAppearance = helperTextAppearance;
	}

	public void setHelperTextColor(ColorStateList textColor) {
		helperTextColor = textColor;
	}

	public void setHelperTextEnabled(boolean enabled) {
		if (helperEnabled != enabled) {
			// Turning the error off first sets errorEnabled to false while helperEnabled is still
			// false, so that method does not call back here.
			if (enabled && errorEnabled) {
				setErrorEnabled(false);
			}

			if (helperEnabled != enabled) {
				if (enabled) {
					helperTextView = new BetterTextView(getContext());
					helperTextView.setTextAppearance(getContext(), helperTextAppearance);
					if (helperTextColor != null) {
						helperTextView.setTextColor(helperTextColor);
					}
					helperTextView.setText(helperText);
					helperTextView.setVisibility(View.VISIBLE);
					// Goes through the addView override above, which attaches no listener since
					// this is not an EditText.
					addView(helperTextView);
					if (helperTextView != null) {
						// Aligns the helper text with the EditText's start and end padding.
						ViewCompat.setPaddingRelative(helperTextView, ViewCompat.getPaddingStart(this.getEditText()), 0, ViewCompat.getPaddingEnd(this.getEditText()), 0);
					}
				} else {
					// The view is discarded rather than hidden, so the next enable builds a fresh
					// one with the current appearance and color.
					removeView(helperTextView);
					helperTextView = null;
				}

				helperEnabled = enabled;
			}

		}
	}

	public void setHelperText(CharSequence helperText) {
		HelperTextInputLayout.this.helperText = helperText;
		// With the helper off, new text only switches it on if the text is non-empty and the
		// EditText has focus; otherwise the text is just stored for the next focus gain.
		if (!helperEnabled) {
			if (!TextUtils.isEmpty(helperText) && getEditText().hasFocus()) {
				setHelperTextEnabled(true);
			} else {
				return;
			}
		}
		if (!TextUtils.isEmpty(helperText)) {
			helperTextView.setText(helperText);
			helperTextView.setVisibility(View.VISIBLE);
			ViewCompat.setAlpha(helperTextView, 0f);
			// Starts from alpha 0 and fades to 1 over 200 ms. The null listener drops the end
			// listener of an earlier fade-out, so that listener cannot blank this new text when it
			// finishes.
			ViewCompat.animate(helperTextView)
					.alpha(1f)
					.setDuration(200L)
					.setInterpolator(interpolator)
					.setListener((ViewPropertyAnimatorListener) null)
					.start();
		} else if (helperTextView.getVisibility() == View.VISIBLE) {
			// Empty text fades a visible helper out, then clears it and makes it INVISIBLE, so it
			// keeps its space in the layout.
			ViewCompat.animate(helperTextView)
					.alpha(0f)
					.setDuration(200L)
					.setInterpolator(interpolator)
					.setListener(new ViewPropertyAnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(View view) {
							((TextView) view).setText(null);
							view.setVisibility(View.INVISIBLE);
						}
					})
					.start();
		}

		sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
	}

	@Override
	public void setErrorEnabled(boolean enabled) {
		// Repeated calls with the same value do nothing. Turning the error on removes the helper
		// before the parent shows the error line.
		if (errorEnabled != enabled) {
			errorEnabled = enabled;
			if (enabled && helperEnabled) {
				setHelperTextEnabled(false);
			}
			super.setErrorEnabled(enabled);
		}
	}
}
