/*
 * Shows a spinner drawable in its expanded state, colored from the loadingColor attribute.
 */
package se.bratato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.efritin.R;

import se.bratato.progress.SpinnerDrawable;

public class LoadingView extends ImageView {
	public LoadingView(Context context) {
		super(context);
		init(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		int color;
		// Without attributes, or when the attribute is absent, the color falls back to the
		// primary_dark resource.
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingView);
			color = typedArray.getColor(R.styleable.LoadingView_loadingColor,
					getResources().getColor(R.color.primary_dark));
			typedArray.recycle();
		} else {
			color = getResources().getColor(R.color.primary_dark);
		}

		// A new drawable is built for each view, so instances never share one spinner drawable.
		SpinnerDrawable spinnerDrawable = new SpinnerDrawable(context, 0, color);
		spinnerDrawable.setState(SpinnerDrawable.ArcState.EXPANDED);
		setImageDrawable(spinnerDrawable);
	}
}
