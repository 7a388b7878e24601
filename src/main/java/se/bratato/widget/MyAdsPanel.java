/*
 * Panel with a title, body text and a numeric counter, inflated from my_ads_panel. Each setter
 * updates one of the three views and returns the panel so calls can be chained. CounterStyle pairs
 * a counter background with its text color.
 */
package se.bratato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.efritin.R;

public class MyAdsPanel extends LinearLayout {
	public MyAdsPanel(Context context) {
		super(context);
		init(context);
	}

	public MyAdsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyAdsPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private TextView titleView;
	private TextView bodyView;
	private TextView counterView;
	private int count;

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.my_ads_panel, this, true);
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.background_panel);
		titleView = (TextView) findViewById(R.id.my_ads_panel_title);
		bodyView = (TextView) findViewById(R.id.my_ads_panel_text);
		counterView = (TextView) findViewById(R.id.my_ads_panel_counter);
		// Every panel starts with the NINETIES_RED counter style until setStyle is called.
		setStyle(CounterStyle.NINETIES_RED);
	}
	
	public MyAdsPanel setStyle(CounterStyle style) {
		counterView.setBackgroundResource(style.backgroundRes);
		counterView.setTextColor(getResources().getColor(style.textColorRes));
		return this;
	}
	
	public MyAdsPanel setDangerIcon(boolean danger) {
		// A false value passes 0, which removes any drawable from the title.
		titleView.setCompoundDrawablesWithIntrinsicBounds(danger ? R.drawable.icon_danger_danger : 0, 0, 0, 0);
		return this;
	}
	
	public MyAdsPanel setTitle(int stringId) {
		titleView.setText(stringId);
		return this;
	}

	public MyAdsPanel setBody(int stringId) {
		bodyView.setText(stringId);
		return this;
	}
	
	/**
	 * The number is kept in count so getCount returns it without parsing the counter text. Until
	 * this is called, count is 0 and the counter shows whatever the layout sets.
	 */
	public MyAdsPanel setCount(int count) {
		this.count = count;
		counterView.setText(String.valueOf(count));
		return this;
	}
	
	public int getCount() {
		return count;
	}
	
	public MyAdsPanel setPanelClickListener(OnClickListener onClickListener) {
		setOnClickListener(onClickListener);
		return this;
	}
	
	/**
	 * Each constant holds a drawable resource for the counter background and a color resource for
	 * its text; setStyle resolves both.
	 */
	public static enum CounterStyle {
		NINETIES_RED(R.drawable.background_counter_nineties_red, R.color.pure_white),
		SNOW_SLUSH(R.drawable.background_counter_snow_slush, R.color.primary_grey);
		
		private final int backgroundRes;
		private final int textColorRes;
		
		private CounterStyle(int backgroundRes, int textColorRes) {
			this.backgroundRes = backgroundRes;
			this.textColorRes = textColorRes;
		}
	}
}
