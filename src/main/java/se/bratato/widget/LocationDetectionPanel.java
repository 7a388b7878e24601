/*
 * Vertical panel that shows one state of a location search at a time: a list of found locations, a
 * not-found row, a searching row, or a find-my-location row. Each setter removes all current rows
 * before inflating its own, so the last call wins. Only setLocations reports a chosen location;
 * the other rows pass clicks to the caller's listener.
 */
package se.bratato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.efritin.R;

import java.util.List;

import se.bratato.locations.LocationTree;
import se.bratato.ui.ViewUtils;

public class LocationDetectionPanel extends LinearLayout {

	private LayoutInflater inflater;

	public LocationDetectionPanel(Context context) {
		super(context);
		init(context);
	}

	public LocationDetectionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LocationDetectionPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		// The background is applied keeping padding, but the setPadding call below then sets all
		// four sides. That leaves only 2 dp at the bottom, e.g. 6 px at a density of 3.
		ViewUtils.setBackgroundKeepPadding(this, getResources().getDrawable(R.drawable.background_panel));
		setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics()));

		inflater = LayoutInflater.from(context);

		// In the layout editor a find-my-location row is shown so the panel has visible content.
		if (isInEditMode()) {
			setFindMyLocation(null);
		}
	}

	public void setLocations(List<LocationTree.LocationNode> locations, final OnLocationSelectedListener listener) {
		removeAllViewsInLayout();

		// Adds one row per node, labeled with its title. An empty list leaves the panel empty, and
		// a null listener makes the rows ignore clicks.
		for (final LocationTree.LocationNode location : locations) {
			TextView view = (TextView) inflater.inflate(R.layout.location_detection_found, this, false);

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onLocationSelected(location);
					}
				}
			});
			view.setText(location.getTitle());

			addView(view);
		}
	}

	public void setLocationsNotFound(OnClickListener onClickListener) {
		removeAllViewsInLayout();

		TextView view = (TextView) inflater.inflate(R.layout.location_detection_not_found, this, false);
		view.setOnClickListener(onClickListener);

		addView(view);
	}

	public void setLocationsFinding(OnClickListener onClickListener) {
		removeAllViewsInLayout();

		View view = inflater.inflate(R.layout.location_detection_finding, this, false);
		view.setOnClickListener(onClickListener);

		addView(view);
	}

	public void setFindMyLocation(OnClickListener onClickListener) {
		removeAllViewsInLayout();

		// Uses the same row layout as a found location.
		View view = inflater.inflate(R.layout.location_detection_found, this, false);
		view.setOnClickListener(onClickListener);

		addView(view);
	}

	public interface OnLocationSelectedListener {
		void onLocationSelected(LocationTree.LocationNode location);
	}
}
