/*
 * Hands its parent TabbedPagerView a tab strip taken from an inflated radio-style layout rather
 * than one built in code.
 */
package se.bratato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.efritin.R;

public class RadioTabStrip extends TabbedPagerView {

	public RadioTabStrip(Context context) {
		super(context);
	}

	public RadioTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadioTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected TabStrip createTabStrip() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// With this view as root, inflate attaches the layout here and returns this view, so
		// findViewById searches the attached layout.
		View tabStrip = inflater.inflate(R.layout.radio_tab_strip_widget, this);
		return (TabStrip) tabStrip.findViewById(R.id.radio_tab_strip);
	}
}
