/*
 * A TableLayout that starts with a header row inflated from a layout and then grows by one row per
 * addRow call. Each row shows a category with its standard rate and its member rate as plain text.
 */
package se.bratato.activity.postedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.efritin.R;

public class BuyNowRates extends TableLayout {

	public BuyNowRates(Context context) {
		super(context);
		initHeader(context);
	}

	public BuyNowRates(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
	}

	private void initHeader(Context context) {
		LayoutInflater.from(context).inflate(R.layout.buy_now_rates_header, this);

		// In the layout editor preview, sample rows are added so the table has visible content. At
		// runtime only the header exists until a caller adds rows.
		if (isInEditMode()) {
			addRow("Electronics", "5%", "2.5%");
			addRow("Electronics Accessories", "10%", "5%");
			addRow("Fashion, Health & Beauty", "15%", "10%");
			addRow("Home & Garden", "10%", "7.5%");
			addRow("Hobby, Sport & Kids", "5%", "3%");
		}
	}

	public void addRow(String category, String standard, String member) {
		// The row is inflated with attachToRoot false so it takes layout params from this table.
		// It is attached only by the addView below, which keeps rows in call order after the
		// header.
		View row = LayoutInflater.from(getContext()).inflate(R.layout.buy_now_rates_row, this, false);
		((TextView) row.findViewById(R.id.buy_now_rates_row_label)).setText(category);
		((TextView) row.findViewById(R.id.buy_now_rates_row_standard)).setText(standard);
		((TextView) row.findViewById(R.id.buy_now_rates_row_member)).setText(member);
		addView(row);
	}

}
