/*
 * Shows one or two tappable locale choices and reports the key of the one tapped. setLocales
 * clears the children and inflates one layout per locale. bindLocales then labels each one and
 * attaches its click listener.
 */
package se.bratato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.efritin.R;

import java.util.Map;

import se.bratato.ui.ViewUtils;

public class LocalePicker extends LinearLayout {

	public LocalePicker(Context context) {
		super(context);
	}

	public LocalePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocalePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setLocales(Map<String,CharSequence> locales, OnLocaleSelectedListener listener) {
		removeAllViewsInLayout();

		int size = locales.size();
		// Only one or two locales are handled; any other count leaves the picker empty.
		if (size == 1) {
			inflate(getContext(), R.layout.locale_picker_single, this);
			bindLocales(locales, listener);
		} else if (size == 2) {
			inflate(getContext(), R.layout.locale_picker_left, this);
			inflate(getContext(), R.layout.locale_picker_right, this);
			bindLocales(locales, listener);
		}
	}

	/**
	 * The map's iteration order decides placement: the i-th entry goes to the i-th inflated child,
	 * whose first child must be the TextView. Each child shows the entry's value, and a click
	 * reports its key.
	 */
	private void bindLocales(Map<String,CharSequence> locales, OnLocaleSelectedListener listener) {
		int i = 0;
		for (final Map.Entry<String,CharSequence> entry : locales.entrySet()) {
			final ViewGroup child = (ViewGroup) getChildAt(i);

			final TextView textView = (TextView) child.getChildAt(0);
			textView.setText(entry.getValue());

			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onLocaleSelected(entry.getKey());
				}
			});

			i++;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Enabling or disabling also passes the same flag to ViewUtils.setVisible.
		ViewUtils.setVisible(this, enabled);
	}

	public interface OnLocaleSelectedListener {
		void onLocaleSelected(String locale);
	}
}
