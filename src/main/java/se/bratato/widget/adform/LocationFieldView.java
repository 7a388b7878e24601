/*
 * Shows a chosen location node as a tappable label and lets the surrounding form track it. Touches
 * on the label tint it green while pressed and grey after. They also set a pressed flag that
 * hasFocus reports and forward that state to a stored focus listener, so real view focus is not
 * used. Setting a location updates the label text and tells an optional label-show listener
 * whether a title is present.
 */
package se.bratato.widget.adform;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.api.models.Location;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree.LocationNode;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.fieldview.LabelShowListener;

public class LocationFieldView extends FrameLayout {

	private LocationNode location;
	private TextView labelView;
	private boolean focused;
	private OnFocusChangeListener focusListener;
	private LabelShowListener labelShowListener;

	public LocationFieldView(Context context) {
		super(context);
		init(context);
	}

	protected void init(Context context) {
		// inflate a layout for labels
		labelView = (TextView) LayoutInflater.from(context).inflate(R.layout.multifieldview_label, this, false);
		// Filtering the label background starts it grey, matching the colour restored when a touch
		// ends.
		labelView.getBackground().setColorFilter(getResources().getColor(R.color.primary_grey), PorterDuff.Mode.SRC_ATOP);
		addView(labelView);
		labelView.setHint(context.getString(R.string.choose_location));

		labelView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ViewUtils.setBackgroundTint(labelView, R.color.primary_green);
					focused = true;
					if (focusListener != null) {
						focusListener.onFocusChange(labelView, true);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					ViewUtils.setBackgroundTint(labelView, R.color.primary_grey);
					focused = false;
					if (focusListener != null) {
						focusListener.onFocusChange(labelView, false);
					}
				}
				// Returning false leaves the event unconsumed, so the click listener set on the
				// label still fires.
				return false;
			}
		});

		if (isInEditMode()) {
			labelView.setText("Gothenburg");
		} else {
			// Outside the layout editor the field starts at the top-level root node rather than
			// empty.
			location = LocationManager.INSTANCE.getTopLevelRoot();
		}
	}

	public LocationNode getLocation() {
		return location;
	}

	public void setLocation(LocationNode location) {
		this.location = location;
		if (location == null) {
			labelView.setText(R.string.choose_location);
			notifyLabelShown(false);
		} else {
			labelView.setText(location.getTitle());
			notifyLabelShown(true);
		}
	}

	public void setLocation(Location location) {
		setLocation(LocationManager.INSTANCE.getLocationOf(location));
	}

	/**
	 * The id is unboxed, so a null id throws NullPointerException.
	 */
	public void setLocation(Integer locationId) {
		setLocation(LocationManager.INSTANCE.getLocation(locationId.intValue()));
	}

	/**
	 * Unlike setLocation(null), this leaves the label blank without the choose-location text and
	 * does not notify the label-show listener.
	 */
	public void clear() {
		this.location = null;
		labelView.setText("");
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		labelView.setOnClickListener(l);
	}

	@Override
	public boolean hasFocus() {
		return focused;
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		focusListener = l;
	}

	public void setOnLabelShowListener(LabelShowListener l) {
		labelShowListener = l;
	}

	private void notifyLabelShown(boolean shown) {
		if (labelShowListener != null) {
			labelShowListener.setLabelShown(shown, false);
		}
	}
}
