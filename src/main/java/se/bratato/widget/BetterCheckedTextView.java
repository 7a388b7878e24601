/*
 * Provides a CheckedTextView that styles itself from XML. Outside the layout editor, each
 * constructor first runs TextStyleApplier over the View, TextView and TextAppearance attributes,
 * and then applyAttributes for the custom all-caps, auto-fit and font attributes. The view is its
 * own TransformationMethod and upper-cases the displayed text when allCaps is set. It also flips
 * its checked state on every click. With autoFit on, measuring, text changes and width changes all
 * call fitText, which binary-searches the largest text size that keeps the displayed text narrower
 * than the padded width.
 */
package se.bratato.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.Locale;

import com.efritin.R;

/**
 * This is BetterTextView but for CheckedTextView with some updates.
 */
public class BetterCheckedTextView extends CheckedTextView implements TransformationMethod {

    /**
     * Read by getTransformation. It is also set through setAllCaps, which includes textAllCaps
     * applied during TextStyleApplier.
     */
    private boolean allCaps = false;

    /**
     * False by default, so onMeasure, onTextChanged and onSizeChanged skip fitText unless auto-fit
     * is turned on.
     */
    private boolean autoFit = false;

    /**
     * Upper bound for fitText, in pixels; it is captured at the end of applyAttributes, after all
     * XML styling has set the text size.
     */
    private float maxTextSize;

    /**
     * Lower bound for fitText, in pixels; the size fitText sets never goes below it.
     */
    private float minTextSize = 2f;

    /**
     * Scratch paint for measuring trial sizes, so the search leaves the view's own paint alone
     * until the final setTextSize.
     */
    private Paint textPaint;

    /**
     * In the layout editor all custom styling is skipped and textPaint stays null.
     */
    public BetterCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            TextStyleApplier.applyViewAttributes(this, attrs, defStyle);
            applyAttributes(attrs);
        }
    }

    public BetterCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            TextStyleApplier.applyViewAttributes(this, attrs, 0);
            applyAttributes(attrs);
        }
    }

    /**
     * With no AttributeSet, only theme values are read and applyAttributes keeps the field
     * defaults.
     */
    public BetterCheckedTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            TextStyleApplier.applyViewAttributes(this, null, 0);
            applyAttributes(null);
        }
    }

    /**
     * Replaces the platform behaviour: the style resource is read for View, TextView and
     * TextAppearance attributes, so focus flags, gravity, shadow and line spacing in the style
     * apply too.
     */
    @Override
    public void setTextAppearance(Context context, int resid) {
        TextStyleApplier.applyTextAppearance(this, resid);
    }

    /**
     * Runs after TextStyleApplier in every constructor. The current field values serve as
     * defaults, so an allCaps already set from textAllCaps survives unless BetterTextView_allCaps
     * is given.
     */
    private void applyAttributes(AttributeSet attrs) {
        // Setting the allcaps, autofit and font through XML.
        String fontName = null;
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BetterTextView, 0, 0);
            allCaps = typedArray.getBoolean(R.styleable.BetterTextView_allCaps, allCaps);
            autoFit = typedArray.getBoolean(R.styleable.BetterTextView_autoFit, autoFit);
            fontName = typedArray.getString(R.styleable.BetterTextView_typefaceAsset);
            typedArray.recycle();
        }

        // Without a typefaceAsset attribute, the typeface set by TextStyleApplier stays.
        if (fontName != null) {
            setTypeface(BetterTextView.loadTypeface(getContext(), fontName));
        }
        // Installing this object means getTransformation decides what is drawn for every text set
        // from now on.
        setTransformationMethod(this);
        // Setting a click listener also makes the view clickable, whatever TextStyleApplier set
        // for clickable earlier.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!isChecked());
            }
        });

        // The scratch paint and maxTextSize are taken only here, so they reflect the typeface and
        // size after all styling.
        textPaint = new TextPaint();
        textPaint.set(getPaint());
        maxTextSize = getTextSize();
    }

    /**
     * Updates the text font.
     * 
     * @param name
     *            Name of the font.
     */
    public void setFont(final String name) {
        // Loads the typeface through BetterTextView.loadTypeface each call; the int overload
        // resolves a string resource to the name first.
        setTypeface(BetterTextView.loadTypeface(getContext(), name));
    }

    /**
     * Updates the text font.
     * 
     * @param resid
     *            Resource of the string with the font name.
     */
    public void setFont(final int resid) {
        setTypeface(BetterTextView.loadTypeface(getContext(), getContext().getString(resid)));
    }

    /**
     * Returns the text unchanged when it is null or allCaps is off; otherwise upper-cases it with
     * the locale of the current resource configuration.
     */
    @Override
    public CharSequence getTransformation(final CharSequence source, final View view) {
        if (source == null || !allCaps) {
            return source;
        }
        Locale locale = getContext().getResources().getConfiguration().locale;
        return source.toString().toUpperCase(locale);
    }

    /**
     * Required by TransformationMethod; focus changes leave the transformed text as it is.
     */
    @Override
    public void onFocusChanged(final View view, final CharSequence sourceText, final boolean focused, final int direction, final Rect previouslyFocusedRect) {

    }

    // Binary search for the largest text size that fits the available width.
    private void fitText(String charSequence, int width) {
        // A width of zero or less, which getWidth returns before the first layout, leaves the text
        // size unchanged.
        if (width > 0) {
            // Padding is subtracted because only the content area holds text.
            int availableWidth = width - getPaddingLeft() - getPaddingRight();
            float trySize = getMaxTextSize();
            float minSize = getMinTextSize();

            textPaint.set(getPaint());
            // minSize is always a size that fits (or the floor), and trySize a size too wide (or
            // the ceiling); each pass halves the gap until it is 0.5px or less. With bounds 40 and
            // 2, a trial of 21 that fits moves the floor to 21, then a trial of 30.5 that is too
            // wide moves the ceiling to 30.5, and so on.
            while ((trySize - minSize) > 0.5f) {
                float currentSize = (trySize + minSize) / 2;
                textPaint.setTextSize(currentSize);
                // Measures the text as it will be drawn, so all-caps text is measured upper-cased;
                // a width equal to the available width counts as too wide.
                if (textPaint.measureText(getTransformation(charSequence, this).toString()) >= availableWidth) {
                    trySize = currentSize;
                } else {
                    minSize = currentSize;
                }
            }
            // The floor is applied, being the largest size found to fit, or minTextSize if none
            // did; when maxTextSize is not more than 0.5 above minTextSize the loop never runs and
            // minTextSize is set.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The platform measure runs first so a measured height exists; the height kept is the one
        // from before the refit.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isAutoFit()) {
            // The width is taken as the spec size whatever the spec mode, and the view reports
            // exactly that width after fitting.
            final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int height = getMeasuredHeight();
            fitText(getText().toString(), parentWidth);
            setMeasuredDimension(parentWidth, height);
        }
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // getWidth is zero until the first layout, so fitText skips here then, and onSizeChanged
        // does the first fit.
        if (isAutoFit()) {
            fitText(text.toString(), getWidth());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isAutoFit()) {
            // Only width changes trigger a refit; a change in height alone keeps the current size.
            if (w != oldw) {
                fitText(getText().toString(), w);
            }
        }
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * Changing a bound or the autoFit flag does not refit by itself; the next measure, text change
     * or width change uses the new value.
     */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }

    public boolean isAutoFit() {
        return autoFit;
    }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
    }

    /**
     * Only stores the flag, instead of letting TextView install its own all-caps transformation,
     * which would displace this view as the TransformationMethod.
     */
    @Override
    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
    }

    /**
     * Static helpers that copy style attributes onto any TextView, with attribute arrays and
     * indices resolved by name through StyleableLookup.
     */
    public static final class TextStyleApplier {

        /**
         * Reads View and TextView attributes from the AttributeSet and theme, with defStyle passed
         * as the default style resource, and applies them together with any referenced
         * textAppearance; both arrays are recycled afterwards.
         */
        public static final void applyViewAttributes(TextView view, AttributeSet attrs, int defStyle) {
            TypedArray viewAttrs = view.getContext().getTheme().obtainStyledAttributes(attrs, StyleableLookup.resolveIntArray("View"), 0, defStyle);
            TypedArray textViewAttrs = view.getContext().getTheme().obtainStyledAttributes(attrs, StyleableLookup.resolveIntArray("TextView"), 0, defStyle);
            applyTextAppearanceRef(view, viewAttrs, textViewAttrs);
            viewAttrs.recycle();
            textViewAttrs.recycle();
        }

        /**
         * Reads all three attribute groups straight from the style resId with no AttributeSet, and
         * recycles each array once they have been applied.
         */
        public static final void applyTextAppearance(TextView view, int resId) {
            TypedArray viewAttrs = view.getContext().getTheme().obtainStyledAttributes(null, StyleableLookup.resolveIntArray("View"), 0, resId);
            TypedArray textViewAttrs = view.getContext().getTheme().obtainStyledAttributes(null, StyleableLookup.resolveIntArray("TextView"), 0, resId);
            TypedArray textAppearanceAttrs = view.getContext().getTheme().obtainStyledAttributes(null, StyleableLookup.resolveIntArray("TextAppearance"), 0, resId);

            applyAllAttributes(view, viewAttrs, textViewAttrs, textAppearanceAttrs);

            viewAttrs.recycle();
            textViewAttrs.recycle();
            textAppearanceAttrs.recycle();
        }

        /**
         * Follows the textAppearance reference in the TextView attributes; -1 marks it absent, and
         * then only the View and TextView values apply. Only the appearance array opened here is
         * recycled here; the other two belong to the caller.
         */
        public static final void applyTextAppearanceRef(TextView view, TypedArray viewAttrs, TypedArray textViewAttrs) {
            final int targetRes = StyleableLookup.resolveInt("TextView_textAppearance");
            final int textAppearanceId = textViewAttrs.getResourceId(targetRes, -1);

            TypedArray textAppearanceAttrs = null;

            if (textAppearanceId != -1) {
                textAppearanceAttrs = view.getContext().obtainStyledAttributes(textAppearanceId, StyleableLookup.resolveIntArray("TextAppearance"));
            }

            applyAllAttributes(view, viewAttrs, textViewAttrs, textAppearanceAttrs);

            if (textAppearanceAttrs != null) {
                textAppearanceAttrs.recycle();
            }
        }

        /**
         * Collects values into locals and applies them at the end. TextAppearance values are read
         * first and TextView values second into the same locals, so a direct TextView attribute
         * wins over the same one from the appearance. Absent values are marked by -1 for size,
         * typeface and style, and by 0 for highlight and shadow colour.
         */
        @SuppressLint("NewApi")
        public static final void applyAllAttributes(final TextView view, final TypedArray viewAttrs, final TypedArray textViewAttrs, final TypedArray textAppearanceAttrs) {
            ColorStateList textColor = null;
            ColorStateList textColorHint = null;
            ColorStateList textColorLink = null;

            int textSize = -1;
            int typefaceIndex = -1;
            int styleIndex = -1;

            int shadowcolor = 0;
            float dx = 0, dy = 0, r = 0;

            // These start from the view's current state, so an absent View attribute writes back
            // the value the view already had.
            boolean focusable = view.isFocusable();
            boolean clickable = view.isClickable();
            boolean longClickable = view.isLongClickable();

            int N;
            int spacing = 0;
            // Line-spacing defaults are no extra pixels and a multiplier of 1.
            float lineMult = 1.0f;
            int highlightColor = 0;

            if (textAppearanceAttrs != null) {
                N = textAppearanceAttrs.getIndexCount();
                for (int i = 0; i < N; i++) {
                    int attr = textAppearanceAttrs.getIndex(i);
                    if (attr == StyleableLookup.resolveInt("TextAppearance_textColorHighlight")) {
                        highlightColor = textAppearanceAttrs.getColor(attr, highlightColor);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_textColor")) {
                        textColor = textAppearanceAttrs.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_textColorHint")) {
                        textColorHint = textAppearanceAttrs.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_textColorLink")) {
                        textColorLink = textAppearanceAttrs.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_textSize")) {
                        textSize = textAppearanceAttrs.getDimensionPixelSize(attr, textSize);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_typeface")) {
                        typefaceIndex = textAppearanceAttrs.getInt(attr, -1);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_textStyle")) {
                        styleIndex = textAppearanceAttrs.getInt(attr, -1);
                    }
                }
            }

            if (textViewAttrs != null) {
                N = textViewAttrs.getIndexCount();
                for (int i = 0; i < N; i++) {
                    int attr = textViewAttrs.getIndex(i);
                    if (attr == 0) {
                        continue;
                    } else if (attr == StyleableLookup.resolveInt("TextView_gravity")) {
                        // Gravity, text scale and enabled take effect immediately; the other
                        // values wait for the combined pass below.
                        view.setGravity(textViewAttrs.getInt(attr, view.getGravity()));
                    } else if (attr == StyleableLookup.resolveInt("TextView_textScaleX")) {
                        view.setTextScaleX(textViewAttrs.getFloat(attr, view.getScaleX()));
                    } else if (attr == StyleableLookup.resolveInt("TextView_shadowColor")) {
                        shadowcolor = textViewAttrs.getInt(attr, 0);
                    } else if (attr == StyleableLookup.resolveInt("TextView_shadowDx")) {
                        dx = textViewAttrs.getFloat(attr, 0);
                    } else if (attr == StyleableLookup.resolveInt("TextView_shadowDy")) {
                        dy = textViewAttrs.getFloat(attr, 0);
                    } else if (attr == StyleableLookup.resolveInt("TextView_shadowRadius")) {
                        r = textViewAttrs.getFloat(attr, 0);
                    } else if (attr == StyleableLookup.resolveInt("TextView_enabled")) {
                        view.setEnabled(textViewAttrs.getBoolean(attr, view.isEnabled()));
                    } else if (attr == StyleableLookup.resolveInt("TextView_textColorHighlight")) {
                        highlightColor = textViewAttrs.getColor(attr, highlightColor);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textColor")) {
                        textColor = textViewAttrs.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textColorHint")) {
                        textColorHint = textViewAttrs.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textColorLink")) {
                        textColorLink = textViewAttrs.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textSize")) {
                        textSize = textViewAttrs.getDimensionPixelSize(attr, textSize);
                    } else if (attr == StyleableLookup.resolveInt("TextView_typeface")) {
                        typefaceIndex = textViewAttrs.getInt(attr, typefaceIndex);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textStyle")) {
                        styleIndex = textViewAttrs.getInt(attr, styleIndex);
                    } else if (attr == StyleableLookup.resolveInt("TextView_lineSpacingExtra")) {
                        spacing = textViewAttrs.getDimensionPixelSize(attr, spacing);
                    } else if (attr == StyleableLookup.resolveInt("TextView_lineSpacingMultiplier")) {
                        lineMult = textViewAttrs.getFloat(attr, lineMult);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textAllCaps")) {
                        // On BetterCheckedTextView this reaches the overridden setAllCaps and only
                        // sets its flag.
                        view.setAllCaps(textViewAttrs.getBoolean(attr, false));
                    }
                }
            }

            if (viewAttrs != null) {
                N = viewAttrs.getIndexCount();
                for (int i = 0; i < N; i++) {
                    int attr = viewAttrs.getIndex(i);
                    if (attr == 0) {
                        continue;
                    } else if (attr == StyleableLookup.resolveInt("View_focusable")) {
                        focusable = viewAttrs.getBoolean(attr, focusable);
                    } else if (attr == StyleableLookup.resolveInt("View_clickable")) {
                        clickable = viewAttrs.getBoolean(attr, clickable);
                    } else if (attr == StyleableLookup.resolveInt("View_longClickable")) {
                        longClickable = viewAttrs.getBoolean(attr, longClickable);
                    }
                }
            }

            // Colours, size and typeface are applied only when at least one of the two text arrays
            // exists, and each only if a value was found.
            if (textAppearanceAttrs != null || textViewAttrs != null) {
                if (textColor != null) {
                    view.setTextColor(textColor);
                }

                if (textColorHint != null) {
                    view.setHintTextColor(textColorHint);
                }

                if (textColorLink != null) {
                    view.setLinkTextColor(textColorLink);
                }

                if (highlightColor != 0) {
                    view.setHighlightColor(highlightColor);
                }

                if (textSize >= 0) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                Typeface tf = null;
                // typefaceIndex values 1, 2 and 3 select sans-serif, serif and monospace; any
                // other value, including -1, leaves the typeface unchanged.
                switch (typefaceIndex) {
                case 1:
                    tf = Typeface.SANS_SERIF;
                    break;

                case 2:
                    tf = Typeface.SERIF;
                    break;

                case 3:
                    tf = Typeface.MONOSPACE;
                    break;
                }

                if (tf != null) {
                    view.setTypeface(tf, styleIndex);
                }
            }

            if (textViewAttrs != null) {
                // A shadow is added only for a non-zero colour; radius and offsets default to 0.
                if (shadowcolor != 0) {
                    view.setShadowLayer(r, dx, dy, shadowcolor);
                }

                // Line spacing is written whenever TextView attributes exist, so an absent spacing
                // resets to the defaults above.
                view.setLineSpacing(spacing, lineMult);
            }

            // All three flags are written back together; for BetterCheckedTextView, the click
            // listener added later in applyAttributes makes it clickable again even if clickable
            // is false here.
            if (viewAttrs != null) {
                view.setFocusable(focusable);
                view.setClickable(clickable);
                view.setLongClickable(longClickable);
            }
        }

    }

}
