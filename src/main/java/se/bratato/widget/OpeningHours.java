package se.bratato.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.efritin.R;

import java.util.Locale;

import se.bratato.ui.ViewUtils;

/**
 * # Short description
 * A widget that displays listing opening hours.
 *
 * # Features
 *
 * * Localized weekday names (see {@link #setLocale(java.util.Locale)}).
 */
public class OpeningHours extends LinearLayout {

	/**
	 * ==== Short description
	 * Defines weekdays, the order and positions these should be displayed in.
	 */
	public static enum Weekday {
		SUNDAY(R.string.sunday_short),
		MONDAY(R.string.monday_short),
		TUESDAY(R.string.tuesday_short),
		WEDNESDAY(R.string.wednesday_short),
		THURSDAY(R.string.thursday_short),
		FRIDAY(R.string.friday_short),
		SATURDAY(R.string.saturday_short);

		private final int shortNameRes;
		private int labelViewId;
		private int hoursViewId;

		private Weekday(int shortNameRes) {
			this.shortNameRes = shortNameRes;
		}
	}

	private final int[] labelViewIds = new int[Weekday.values().length];
	private final int[] hoursViewIds = new int[Weekday.values().length];

	public OpeningHours(Context context) {
		super(context);
		setUp(context);
	}

	public OpeningHours(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context);
	}

	public OpeningHours(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUp(context);
	}

	private void setUp(Context context) {
		LayoutInflater.from(context).inflate(R.layout.opening_hours, this, true);

		// Default is English locale
		setLocale(Locale.ENGLISH);

		// Set default hours for the layout editor
		if (isInEditMode()) {
			setHours(Weekday.MONDAY, "8:00 am", "11:30 pm", false);
			setHours(Weekday.TUESDAY, "9:00 am", "7:00 pm", true);
			setHours(Weekday.THURSDAY, "9:00 am", "11:30 pm", false);
			setHours(Weekday.FRIDAY, "10:00 am", "11:30 pm", false);
			setHours(Weekday.SATURDAY, "11:45 am", "11:30 pm", false);
		}
	}

	/**
	 * ==== Short description
	 * Rebuilds the weekday label and hours views, starting the week on Monday.
	 *
	 * @param locale The current locale for example Locale.ENGLISH
	 */
	public void setLocale(Locale locale) {
		ViewGroup labelsContainer = (ViewGroup) findViewById(R.id.opening_hours_labels);
		ViewGroup hoursContainer = (ViewGroup) findViewById(R.id.opening_hours_hours);

		labelsContainer.removeAllViews();
		hoursContainer.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0, firstDay = 1; i < Weekday.values().length; ++i) {
			// When SATURDAY is the last element, we wrap around to SUNDAY.
			if (firstDay == Weekday.values().length) {
				firstDay = 0;
			}

			// Use the starting day to get the correct label and hour positions.
			Weekday day = Weekday.values()[firstDay++];

			// Add the label view.
			TextView labelView = (TextView) inflater.inflate(R.layout.opening_hour_label, labelsContainer, false);
			int id = ViewUtils.generateViewId();
			labelView.setId(id);
			labelView.setText(day.shortNameRes);
			labelViewIds[day.ordinal()] = id;
			labelsContainer.addView(labelView);

			// Add the hours view.
			View hoursView = inflater.inflate(R.layout.opening_hour_hours, hoursContainer, false);
			id = ViewUtils.generateViewId();
			hoursView.setId(id);
			hoursViewIds[day.ordinal()] = id;
			hoursContainer.addView(hoursView);
		}
	}

	/**
	 * ==== Short description
	 * Sets the hours for a specific weekday.
	 *
	 * @param day The weekday defined in the `Weekday` enum.
	 * @param from A string containing from hours
	 * @param to A string containing to hours
	 * @param today Indicates if this is todays hours
	 */
	public void setHours(Weekday day, String from, String to, boolean today) {
		View hoursView = findViewById(hoursViewIds[day.ordinal()]);

		TextView fromView = (TextView) hoursView.findViewById(R.id.opening_hour_from);
		TextView toView = (TextView) hoursView.findViewById(R.id.opening_hour_to);
		TextView middleView = (TextView) hoursView.findViewById(R.id.opening_hour_middle);

		fromView.setText(from);
		toView.setText(to);
		middleView.setText("-"); // TODO: Localize? Define order?

		// Update children style and other settings.
		TextView labelView = (TextView) findViewById(labelViewIds[day.ordinal()]);
		if (today) {
			applyTypeface(Typeface.DEFAULT_BOLD, labelView, fromView, toView, middleView);
			applyTextColor(R.color.primary_dark, labelView, fromView, toView, middleView);
		} else {
			applyTypeface(Typeface.DEFAULT, labelView, fromView, toView, middleView);
			applyTextColor(R.color.primary_grey, labelView, fromView, toView, middleView);
		}
	}

	private void applyTypeface(Typeface typeface, TextView... views) {
		for (TextView view : views) {
			view.setTypeface(typeface);
		}
	}

	private void applyTextColor(int color, TextView... views) {
		int resolvedColor = android.support.v4.content.ContextCompat.getColor(getContext(), color);
		for (TextView view : views) {
			view.setTextColor(resolvedColor);
		}
	}
}
