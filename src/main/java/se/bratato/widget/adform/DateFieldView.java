/*
 * Shows a date string in an inflated text label, with a fixed day/month/year hint whenever the
 * stored date is empty.
 */
package se.bratato.widget.adform;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.efritin.R;

public class DateFieldView extends FrameLayout {

	private final String hint = "DD/MM/YYYY";
	private TextView dateLabel;
	private String date;

	public DateFieldView(Context context) {
		super(context);
		init(context);
	}

	protected void init(Context context) {
		// inflate a layout for label
		dateLabel = (TextView) LayoutInflater.from(context).inflate(R.layout.datefieldview_label, this, false);
		addView(dateLabel);
		dateLabel.setHint(hint);
	}

	public String getDate() {
		return date;
	}

	/**
	 * Null and empty both clear the text and restore the hint; any other string is shown as given,
	 * with no format check.
	 */
	public void setDate(String date) {
		this.date = date;
		if (org.apache.commons.lang3.StringUtils.isEmpty(date)) {
			dateLabel.setText("");
			dateLabel.setHint(hint);
		} else  {
			dateLabel.setText(date);
		}
	}
}
