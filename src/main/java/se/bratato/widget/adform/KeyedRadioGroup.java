/*
 * Builds a horizontal radio group whose buttons carry string keys as view tags, so a key, not a
 * generated view id, picks out an option. onMeasure finds where rows wrap and keeps the tallest
 * child height in maxRowHeight. onLayout then steps every row by that one height, so a layout pass
 * relies on a prior measure pass.
 */
package se.bratato.widget.adform;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.efritin.R;

/**
 * A RadioGroup that is able to get and set checked options with a corresponding String key value.
 */
public class KeyedRadioGroup extends RadioGroup {

	private Context context;
	private int maxRowHeight;

	public KeyedRadioGroup(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		setOrientation(HORIZONTAL);
		setLayoutParams(new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void addOption(String key, String label) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RadioButton radioButton = new RadioButton(context);
		radioButton.setLayoutParams(params);
		radioButton.setText(label);
		radioButton.setTag(key);
		int gap4dp = getResources().getDimensionPixelOffset(R.dimen.gap_4);
		// Right padding of four gaps spaces the buttons apart within a row; top and bottom get one
		// gap each.
		radioButton.setPadding(0, gap4dp, gap4dp * 4, gap4dp);
		addView(radioButton);
	}

	public void setCheckedWithKey(String key) {
		// Lookup is by tag equality, so a key no button carries leaves the checked state
		// unchanged.
		RadioButton button = (RadioButton)findViewWithTag(key);
		if (button != null) {
			button.setChecked(true);
		}
	}

	public String getSelectedKey() {
		// With nothing checked the id is -1, no view is found and null is returned.
		RadioButton selected = (RadioButton)findViewById(getCheckedRadioButtonId());
		if (selected != null) {
			return (String)selected.getTag();
		}
		return null;
	}

	/**
	 * Wraps the options onto new rows when they do not fit the available width.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

		int childCount = getChildCount();
		int widthSpace = maxWidth;
		int heightSpace = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		int rowHeight = 0;

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams)child.getLayoutParams();
			child.measure(MeasureSpec.makeMeasureSpec(widthSpace, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(heightSpace, MeasureSpec.UNSPECIFIED));
			int childWidth = child.getMeasuredWidth();
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + params.height);
			// A child that would end past the width starts a new row. rowHeight is a running
			// maximum over all children, never reset per row, so each row advances by the tallest
			// child so far.
			if (childLeft + childWidth > widthSpace) {
				childLeft = getPaddingLeft();
				childTop += rowHeight;
			}
			childLeft += childWidth + params.width;
		}
		maxRowHeight = rowHeight;

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize;
		// An unspecified height takes the full content height. At-most takes it only when it fits
		// under the limit. Otherwise, as with an exact spec, the height is the available space
		// minus vertical padding.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			heightSize = childTop + rowHeight;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && childTop + rowHeight < heightSpace) {
			heightSize = childTop + rowHeight;
		} else {
			heightSize = heightSpace;
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int widthSpace = r - l;
		int childCount = getChildCount();
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			RadioGroup.LayoutParams lp = (RadioGroup.LayoutParams)child.getLayoutParams();
			// The wrap test matches the measure pass against the measured width, so both passes
			// break rows at the same children.
			if (childLeft + childWidth > widthSpace) {
				childLeft = getPaddingLeft();
				childTop += maxRowHeight;
			}
			child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
			childLeft += childWidth + lp.width;
		}
	}
}
