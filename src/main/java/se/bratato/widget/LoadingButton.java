/*
 * Combines a label and a spinner inside one frame and cross-fades between them when loading starts
 * or ends. init inflates the btn_loading layout into this frame and styles the label from the XML
 * attributes. It colors the spinner with the label's text color and leaves the spinner hidden at
 * zero scale. setLoading disables the button and any registered dependent views, then animates the
 * spinner in while the label shrinks and fades, or the reverse. Touches are always intercepted, so
 * the inner views never receive them.
 */
package se.bratato.widget;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.efritin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.bratato.animation.AnimationEndListener;
import se.bratato.progress.SpinnerDrawable;

public class LoadingButton extends FrameLayout {

	private boolean loading;

	private TextView text;
	private ImageView spinner;
	/**
	 * Pixel size of the spinner, used to work out how far the label shrinks.
	 */
	float spinnerSize;

	private List<View> dependentViews = new ArrayList<View>();

	public LoadingButton(Context context) {
		super(context);
		init(context, null, 0);
	}

	public LoadingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passes R.style.Button to init as the default style for the label attributes.
		init(context, attrs, R.style.Button);
	}

	public LoadingButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		spinnerSize = getContext().getResources().getDimension(R.dimen.loading_button_spinner);

		View view = LayoutInflater.from(context).inflate(R.layout.btn_loading, this);
		text = (TextView) view.findViewById(R.id.txt_text);
		spinner = (ImageView) view.findViewById(R.id.img_loading);

		if (attrs != null) {
			BetterTextView.TextViewAttributeApplier.applyAttributes(text, attrs, defStyle);
		}

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingButton);
		Drawable drawableLeft = typedArray.getDrawable(R.styleable.LoadingButton_drawableLeft);
		text.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);

		typedArray.recycle();

		// The spinner color is fixed from the label's text color at this point; later text color
		// changes do not reach it.
		SpinnerDrawable spinnerDrawable = new SpinnerDrawable(context, 0, text.getCurrentTextColor());
		spinnerDrawable.setState(SpinnerDrawable.ArcState.EXPANDED);

		spinner.setImageDrawable(spinnerDrawable);
		// Zero scale and GONE are the idle state that the first setLoading animation starts from.
		spinner.setScaleY(0);
		spinner.setScaleX(0);
		spinner.setVisibility(View.GONE);

		// Remove styled TextView's background
		text.setBackgroundDrawable(null);
		// Setting a click listener makes a view clickable, so clickable is cleared afterwards and
		// clicks go to the frame instead.
		text.setOnClickListener(null);
		text.setClickable(false);

		text.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.gap_8));
	}

	/**
	 * Views are kept for the life of the button and are enabled or disabled together with it;
	 * adding the same view twice stores it twice.
	 */
	public void addDependentViews(View... views) {
		dependentViews.addAll(Arrays.asList(views));
	}

	public void setLoading(final boolean loading) {
		setEnabled(!loading);
		for (View v : dependentViews) {
			v.setEnabled(!loading);
		}
		this.loading = loading;

		// Shrinks the label toward half the spinner's size, relative to the label's current
		// measured size. A 48 px spinner and a 200 by 40 px label give scales of 0.12 and 0.6.
		float scaleX = spinnerSize / text.getWidth() * 0.5f;
		float scaleY = spinnerSize / text.getHeight() * 0.5f;

		// When loading starts, after 50 ms the spinner is made visible and scales to 1 while
		// fading in. When loading ends, it grows to 1.5 while fading out, then becomes GONE.
		spinner.animate()
				.setStartDelay(loading ? 50 : 0)
				.setInterpolator(new DecelerateInterpolator())
				.setDuration(250)
				.scaleY(loading ? 1f : 1.5f)
				.scaleX(loading ? 1f : 1.5f)
				.alpha(loading ? 1f : 0f)
				.setListener(new AnimationEndListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						if (loading) {
							spinner.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (!loading) {
							spinner.setVisibility(View.GONE);
						}
					}
				});

		// When loading starts, the label shrinks and fades out at once, then becomes INVISIBLE so
		// it still holds the frame's size. When loading ends, it waits 100 ms, reappears and
		// returns to full scale and opacity.
		text.animate()
				.setStartDelay(!loading ? 100 : 0)
				.setInterpolator(new DecelerateInterpolator())
				.setDuration(250)
				.scaleY(loading ? scaleY : 1f)
				.scaleX(loading ? scaleX : 1f)
				.alpha(loading ? 0f : 1f)
				.setListener(new AnimationEndListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						if (!loading) {
							text.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (loading) {
							text.setVisibility(View.INVISIBLE);
						}
					}
				});
	}

	public LoadingButton setText(CharSequence text) {
		this.text.setText(text);

		return this;
	}

	public LoadingButton setTextResource(int res) {
		this.text.setText(res);

		return this;
	}

	public TextView getTextView() {
		return text;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true sends every touch to this frame's own handling, so the label and spinner
		// cannot consume clicks.
		return true;
	}
}
