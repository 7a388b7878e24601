/*
 * Stacks an optional caption above a KeyedRadioGroup and forwards option, selection and listener
 * calls to that group unchanged.
 */
package se.bratato.widget.adform;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.ui.ViewUtils;
import se.bratato.widget.BetterTextView;

public class LabeledRadioGroup extends LinearLayout {

	private KeyedRadioGroup radioGroup;
	private TextView label;

	public LabeledRadioGroup(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		radioGroup = new KeyedRadioGroup(context);
		label = new BetterTextView(context);
		label.setTextAppearance(context, R.style.NewText_Micro_Grey);
		label.setPadding(getResources().getDimensionPixelSize(R.dimen.gap_4), 0, 0, 0);

		// The caption stays hidden until setLabel is called.
		ViewUtils.setVisible(label, false);

		setOrientation(VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(label);
		addView(radioGroup);
	}

	/**
	 * Showing the caption is one-way: nothing here hides it again, even for an empty value.
	 */
	public void setLabel(CharSequence value) {
		ViewUtils.setVisible(label, true);
		label.setText(value);
	}

	public void setCheckedWithKey(String key) {
		radioGroup.setCheckedWithKey(key);
	}

	public void addOption(String key, String label) {
		radioGroup.addOption(key, label);
	}

	public String getSelectedKey() {
		return radioGroup.getSelectedKey();
	}

	/**
	 * The listener is set on the inner group, so the RadioGroup it is handed is that group, not
	 * this layout.
	 */
	public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
		radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
	}
}
