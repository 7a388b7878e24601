package se.bratato.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ae;
import android.support.v4.view.ay;
import android.support.v4.view.az;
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
	static final Interpolator interpolator = new android.support.v4.view.b.b_2();
	private TextView helperTextView;
	private boolean helperEnabled = false;
	private boolean errorEnabled = false;
	private int helperTextAppearance = R.style.HelperTextAppearance;
	private ColorStateList helperTextColor;
	private CharSequence helperText;

	public HelperTextInputLayout(Context context) {
		super(context);
	}

	public HelperTextInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = getContext()
				.obtainStyledAttributes(attrs, R.styleable.HelperTextInputLayout, 0, 0);

		try {
			helperTextColor = a.getColorStateList(1);
			helperText = a.getText(0);
		} finally {
			a.recycle();
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		if (child instanceof EditText) {
			((EditText) child).setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean focused) {
					if (!a()) {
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
					addView(helperTextView);
					if (helperTextView != null) {
						ae.a(helperTextView, ae.l(this.getEditText()), 0, ae.m(this.getEditText()), 0);
					}
				} else {
					removeView(helperTextView);
					helperTextView = null;
				}

				helperEnabled = enabled;
			}

		}
	}

	public void setHelperText(CharSequence helperText) {
		HelperTextInputLayout.this.helperText = helperText;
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
			ae.c(helperTextView, 0f);
			ae.s(helperTextView)
					.a(1f)
					.a(200L)
					.a(interpolator)
					.a((ay) null)
					.c();
		} else if (helperTextView.getVisibility() == View.VISIBLE) {
			ae.s(helperTextView)
					.a(0f)
					.a(200L)
					.a(interpolator)
					.a(new az() {
						@Override
						public void b(View view) {
							helperTextView.setText(null);
							helperTextView.setVisibility(View.INVISIBLE);
						}
					})
					.c();
		}

		sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
	}

	@Override
	public void setErrorEnabled(boolean enabled) {
		if (errorEnabled != enabled) {
			errorEnabled = enabled;
			if (enabled && helperEnabled) {
				setHelperTextEnabled(false);
			}
			super.setErrorEnabled(enabled);
		}
	}
}
