/*
 * A TextView that adds typefaces loaded from assets, placeholder substitution, case and span
 * changes made only for display, and shrinking the text to fit its width. Each constructor first
 * copies View, TextView and TextAppearance attributes onto the view through the nested
 * TextViewAttributeApplier. It then reads the view's own attributes, registers the view as its own
 * TransformationMethod and records the starting text size as the maximum. getTransformation
 * reshapes text only for display, so getText() keeps the raw text. When auto-fit is on, onMeasure,
 * onTextChanged and onSizeChanged call fitTextToWidth, which binary-searches a size between
 * minTextSize and maxTextSize and applies it without changing the maximum.
 */
package se.bratato.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.text.style.StrikethroughSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;
import com.squareup.phrase.Phrase;

import java.util.Map;

import se.bratato.ui.SoftReferenceMap;

public class BetterTextView extends TextView implements TransformationMethod {
    /**
     * Shared by every instance and keyed by asset path; loadTypeface does not load again a key
     * that is present with a null value.
     */
    protected static final Map<String, Typeface> typefaceCache = new SoftReferenceMap<String, Typeface>();

    /**
     * Display flags read by getTransformation: allCaps wins over capitalize, and the last three
     * come from bits of the paintFlags attribute.
     */
    protected boolean allCaps = false;
    protected boolean capitalize = false;
    protected boolean autoFit = false;
    protected boolean underline = false;
    protected boolean strikethrough = false;
    protected boolean superscript = false;

    /**
     * Assigned only in readAttributes, after the superclass constructor and the applier may
     * already have set text, so it is false while that text is set.
     */
    private boolean phraseEnabled;
    /**
     * Size in pixels that auto-fit starts from and never goes above; every call to this class's
     * setTextSize overwrites it.
     */
    private float maxTextSize;
    /**
     * Lower bound in pixels for the auto-fit search.
     */
    private float minTextSize = 2F;
    /**
     * Scratch copy of the view's paint for measuring trial sizes, so the search does not touch the
     * paint the view draws with.
     */
    private Paint textPaint;

    /**
     * Order matters: the applier sets the standard attributes first, so readAttributes can use
     * values such as allCaps as its defaults and then capture the final text size as the maximum.
     */
    public BetterTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        TextViewAttributeApplier.applyAttributes(this, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    public BetterTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TextViewAttributeApplier.applyAttributes(this, attrs, 0);
        readAttributes(attrs, 0);
    }

    public BetterTextView(final Context context) {
        super(context);
        TextViewAttributeApplier.applyAttributes(this, null, 0);
        readAttributes(null, 0);
    }

    /**
     * Returns null for a null name or when the asset cannot be loaded. A failed load is not
     * cached, so the next call tries again, while a successful load is stored and later callers
     * get the same Typeface.
     */
    public static final Typeface loadTypeface(final Context context, final String typefaceName) {
        Typeface typeface = typefaceName == null ? null : typefaceCache.get(typefaceName);
        if (typefaceName != null && typeface == null && !typefaceCache.containsKey(typefaceName)) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
                typefaceCache.put(typefaceName, typeface);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return typeface;
    }

    @Override
    public void setTextAppearance(final Context context, final int resid) {
        // Skipped in the layout editor. Otherwise the View and TextView values in the style are
        // applied here first, and the superclass then applies its TextAppearance values on top.
        if (!isInEditMode()) {
            TextViewAttributeApplier.applyTextAppearance(this, resid);
        }

        super.setTextAppearance(context, resid);
    }

    /**
     * With a null attribute set only the steps after the attribute block run: setting the
     * transformation, copying the paint and taking the maximum size.
     */
    private void readAttributes(final AttributeSet attrs, final int defStyle) {
        String typefaceName = null;

        if (attrs != null) {
            // defStyle is passed as the default style resource, so a style given there supplies
            // any value the layout leaves out.
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BetterTextView, 0, defStyle);
            allCaps = a.getBoolean(R.styleable.BetterTextView_allCaps, allCaps);
            capitalize = a.getBoolean(R.styleable.BetterTextView_capitalize, capitalize);
            autoFit = a.getBoolean(R.styleable.BetterTextView_autoFit, autoFit);

            // Bit 0 turns on underline, bit 1 strikethrough and bit 2 superscript; for example 5
            // (binary 101) gives underline and superscript. A negative value leaves all three
            // flags as they were.
            int paints = a.getInt(R.styleable.BetterTextView_paintFlags, 0x00);
            if (paints >= 0) {
                underline = ((paints & 0x1) == 1);
                strikethrough = (((paints >> 1) & 0x1) == 1);
                superscript = (((paints >> 2) & 0x1) == 1);
            }

            typefaceName = a.getString(R.styleable.BetterTextView_typefaceAsset);
            phraseEnabled = a.getBoolean(R.styleable.BetterTextView_phraseEnabled, false);
            a.recycle();
            if (phraseEnabled) {
                // The layout's text was set before the flag was read.
                setText(getText());
            }
        }

        if (typefaceName != null) {
            final Typeface typeface = loadTypeface(getContext(), typefaceName);
            setTypeface(typeface);
        }

        // Because the view transforms its own text, getTransformation applies to the displayed
        // text while getText() still returns the untransformed text.
        setTransformationMethod(this);

        // Copied after the typeface is set, so measurements in fitTextToWidth start from the same
        // font.
        textPaint = new TextPaint();
        textPaint.set(this.getPaint());

        // Taken last, after the applier and the typeface have settled the size, as the upper bound
        // for auto-fit.
        maxTextSize = getTextSize();
    }

    public void setFont(final String typefaceName) {
        final Typeface typeface = loadTypeface(getContext(), typefaceName);
        setTypeface(typeface);
    }

    public void setFont(final int typefaceResource) {
        // Resolves a string resource that holds the asset path, then loads it the same way as
        // setFont(String).
        final Typeface typeface = loadTypeface(getContext(), getContext().getString(typefaceResource));
        setTypeface(typeface);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // Each placeholder is filled from a string resource. putOptional lets text that lacks some
        // or all of these keys still format.
        if (phraseEnabled && text != null) {
            final Phrase phrase = Phrase.from(text);
            final Resources resources = getResources();
            phrase.putOptional("market", resources.getString(R.string.market));
            phrase.putOptional("market_delivers", resources.getString(R.string.market_delivers));
            phrase.putOptional("country", resources.getString(R.string.market_country));
            phrase.putOptional("app_name", resources.getString(R.string.app_name));
            super.setText(phrase.format(), type);
        } else {
            super.setText(text, type);
        }
    }

    @Override
    public CharSequence getTransformation(CharSequence text, final View view) {
        if (text != null) {
            // Upper-casing uses the configured locale's rules. Either branch turns the text into a
            // plain String, so any spans it carried are dropped.
            if (allCaps) {
                text = text.toString().toUpperCase(getContext().getResources().getConfiguration().locale);
            } else if (capitalize) {
                text = org.apache.commons.lang3.text.WordUtils.capitalize(text.toString());
            }

            // Each chosen span covers the whole transformed text, so a flag always styles all of
            // it.
            if (underline || strikethrough || superscript) {
                final SpannableString result = new SpannableString(text);

                if (underline) {
                    result.setSpan(new UnderlineSpan(), 0, text.length(), 0);
                }

                if (strikethrough) {
                    result.setSpan(new StrikethroughSpan(), 0, text.length(), 0);
                }

                if (superscript) {
                    result.setSpan(new SuperscriptSpan(), 0, text.length(), 0);
                }

                text = result;
            }
        }

        return text;
    }

    /**
     * Required by TransformationMethod; the transformation does not depend on focus, so nothing
     * happens here.
     */
    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {

    }

    /**
     * Resize the font so the specified text fits in the text box assuming the
     * text box is the specified width.
     */
    private float fitTextToWidth(final String text, int targetWidth) {

        // A zero or negative width, as before the first layout, returns the maximum without
        // changing the view's size.
        if (targetWidth <= 0) {
            return getMaxTextSize();
        }

        // Only the left and right drawables (indexes 0 and 2) take horizontal room. Example: a
        // width of 300 with a 24 px left icon, drawable padding 8 and padding 16 on each side
        // leaves 300 - 32 - 32 = 236 px for the text.
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            int widthPadding = 0;
            if (drawables[0] != null) {
                widthPadding += drawables[0].getMinimumWidth() + getCompoundDrawablePadding();
            }
            if (drawables[2] != null) {
                widthPadding += drawables[2].getMinimumWidth() + getCompoundDrawablePadding();
            }
            targetWidth -= widthPadding;
        }

        targetWidth -= (getPaddingLeft() + getPaddingRight());

        float trialSize;
        float hi = getMaxTextSize();
        float lo = getMinTextSize();

        // Copies the paint again so that typeface and style changes made since construction are
        // measured too.
        textPaint.set(this.getPaint());
        textPaint.setTextSize(hi);

        // If the text fits at the maximum, that size is kept and no search runs.
        if (textPaint.measureText(text) <= targetWidth) {
            lo = hi;
        } else {
            final float threshold = 0.5f; // How close we have to be

            // Bisects until the bounds are within half a pixel, and lo always holds a size
            // measured narrower than the target or the untried minimum. Example with max 40 and
            // min 2: the first trial is 21; if it fits, lo becomes 21 and the next trial is 30.5,
            // and after seven halvings the gap drops below 0.5.
            while ((hi - lo) > threshold) {
                trialSize = (hi + lo) / 2;
                textPaint.setTextSize(trialSize);
                if (textPaint.measureText(text) >= targetWidth) {
                    hi = trialSize; // too big
                } else {
                    lo = trialSize; // too small
                }
            }
        }

        // Not this class's setTextSize, which would make the fitted size the new maximum.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);

        // onMeasure compares this with the maximum to tell whether the text was shrunk.
        return lo;
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Any explicit size, including the one restored in onMeasure, also becomes the new
        // auto-fit maximum.
        super.setTextSize(unit, size);
        setMaxTextSize(getTextSize());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isInEditMode()) {
            // Restores the maximum before measuring, so text shrunk for a narrow width can grow
            // again when more room is given.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            if (isAutoFit()) {
                final int width = MeasureSpec.getSize(widthMeasureSpec);
                // Fits the transformed text, because capitals or capitalized words can be wider
                // than the raw text.
                float size = fitTextToWidth(getTransformation(getText().toString(), this).toString(), width);
                // When the text was shrunk, the view measures again at the smaller size so its
                // height matches, then takes the full width from the spec.
                if (size < getMaxTextSize()) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    setMeasuredDimension(width, getMeasuredHeight());
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Uses the current width, so before the first layout this leaves the size alone, and the
        // later onMeasure does the fitting.
        if (isAutoFit() && !isInEditMode()) {
            fitTextToWidth(getTransformation(text.toString(), this).toString(), this.getWidth());
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Only the width affects fitting, so changes to the height alone are ignored.
        if (isAutoFit() && w != oldw && !isInEditMode()) {
            fitTextToWidth(getTransformation(getText().toString(), this).toString(), w);
        }
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * In pixels. Every setTextSize call overwrites this value, so to keep a different maximum,
     * call this after setting a size.
     */
    public void setMaxTextSize(final float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(final float minTextSize) {
        this.minTextSize = minTextSize;
    }

    public boolean isAutoFit() {
        return autoFit;
    }

    public void setAutoFit(final boolean autoFit) {
        this.autoFit = autoFit;
    }

    @Override
    public void setAllCaps(final boolean allCaps) {
        // Stores the flag that getTransformation reads; the TextView textAllCaps attribute handled
        // by the applier also lands here.
        this.allCaps = allCaps;
    }

    /**
     * Applies View, TextView and TextAppearance attributes to a TextView.
     */
    public final static class TextViewAttributeApplier {
        /**
         * Reads View and TextView attributes from the layout set, with defStyle as the default
         * style resource. A referenced text appearance is fetched inside applyTextViewAttributes,
         * not here.
         */
        public final static void applyAttributes(final TextView view, final AttributeSet attrs, final int defStyle) {
            final TypedArray a1 =
                    view.getContext().getTheme()
                            .obtainStyledAttributes(attrs, StyleableLookup.resolveIntArray("View"), 0, defStyle);
            final TypedArray a2 =
                    view.getContext().getTheme()
                            .obtainStyledAttributes(attrs, StyleableLookup.resolveIntArray("TextView"), 0, defStyle);

            applyTextViewAttributes(view, a1, a2);

            a1.recycle();
            a2.recycle();
        }

        /**
         * Used by setTextAppearance. With no attribute set, every value comes from the given
         * style, so all three groups are read from that one resource.
         */
        public final static void applyTextAppearance(final TextView view, final int theme) {
            final TypedArray a1 =
                    view.getContext().getTheme()
                            .obtainStyledAttributes(null, StyleableLookup.resolveIntArray("View"), 0, theme);
            final TypedArray a2 =
                    view.getContext().getTheme()
                            .obtainStyledAttributes(null, StyleableLookup.resolveIntArray("TextView"), 0, theme);
            final TypedArray a3 =
                    view.getContext().getTheme()
                            .obtainStyledAttributes(null, StyleableLookup.resolveIntArray("TextAppearance"), 0, theme);

            applyAllAttributes(view, a1, a2, a3);

            a1.recycle();
            a2.recycle();
            a3.recycle();
        }

        public final static void applyTextViewAttributes(final TextView view, final TypedArray viewAttrs,
                                                         final TypedArray textViewAttrs) {

            // -1 means no textAppearance style was referenced. When one is, its TextAppearance
            // values are read, applied together with the rest and recycled here, because this
            // method obtained them.
            final int indexTextAppearance =
                    textViewAttrs.getResourceId(StyleableLookup.resolveInt("TextView_textAppearance"), -1);
            TypedArray a3 = null;
            if (indexTextAppearance != -1) {
                a3 =
                        view.getContext().obtainStyledAttributes(indexTextAppearance,
                                StyleableLookup.resolveIntArray("TextAppearance"));
            }

            applyAllAttributes(view, viewAttrs, textViewAttrs, a3);
            if (a3 != null) {
                a3.recycle();
            }
        }

        @SuppressLint("NewApi")
        public final static void applyAllAttributes(final TextView view, final TypedArray viewAttrs,
                                                    final TypedArray textViewAttrs, final TypedArray textAppearanceAttrs) {

            // Values that work together are collected in these locals and applied after the loops,
            // with -1 or 0 meaning not set. Text appearance is read first and the TextView loop
            // overwrites the same locals, so attributes on the view itself win over its text
            // appearance. The click and focus flags start from the view's current values.
            int textStyle = -1;
            int typefaceIndex = -1;
            int textColorHighlight = 0;
            ColorStateList textColor = null;
            ColorStateList textColorHint = null;
            ColorStateList textColorLink = null;
            int textSize = -1;
            int shadowColor = 0;
            float dx = 0f, dy = 0f, r = 0f;
            float lineSpacingMultiplier = 1;
            int lineSpacingExtra = 0;
            boolean clickable = view.isClickable();
            boolean focusable = view.isFocusable();
            boolean longClickable = view.isLongClickable();

            if (textAppearanceAttrs != null) {
                final int n = textAppearanceAttrs.getIndexCount();
                for (int i = 0; i < n; ++i) {
                    final int attr = textAppearanceAttrs.getIndex(i);
                    if (attr == StyleableLookup.resolveInt("TextAppearance_textColorHighlight")) {
                        textColorHighlight = textAppearanceAttrs.getColor(attr, textColorHighlight);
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
                        textStyle = textAppearanceAttrs.getInt(attr, -1);
                    }
                }
            }

            if (textViewAttrs != null) {

                final int n = textViewAttrs.getIndexCount();
                for (int i = 0; i < n; ++i) {
                    final int attr = textViewAttrs.getIndex(i);
                    if (attr != 0) {
                        // Gravity, text scale, enabled state, caps and text are applied as soon as
                        // they are found; the other attributes only update the locals.
                        if (attr == StyleableLookup.resolveInt("TextView_gravity")) {
                            view.setGravity(textViewAttrs.getInt(attr, view.getGravity()));
                        } else if (attr == StyleableLookup.resolveInt("TextView_textScaleX")) {
                            view.setTextScaleX(textViewAttrs.getFloat(attr, view.getScaleX()));
                        } else if (attr == StyleableLookup.resolveInt("TextView_shadowColor")) {
                            shadowColor = textViewAttrs.getInt(attr, 0);
                        } else if (attr == StyleableLookup.resolveInt("TextView_shadowDx")) {
                            dx = textViewAttrs.getFloat(attr, 0f);
                        } else if (attr == StyleableLookup.resolveInt("TextView_shadowDy")) {
                            dy = textViewAttrs.getFloat(attr, 0f);
                        } else if (attr == StyleableLookup.resolveInt("TextView_shadowRadius")) {
                            r = textViewAttrs.getFloat(attr, 0f);
                        } else if (attr == StyleableLookup.resolveInt("TextView_enabled")) {
                            view.setEnabled(textViewAttrs.getBoolean(attr, view.isEnabled()));
                        } else if (attr == StyleableLookup.resolveInt("TextView_textColorHighlight")) {
                            textColorHighlight = textViewAttrs.getColor(attr, textColorHighlight);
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
                            textStyle = textViewAttrs.getInt(attr, textStyle);
                        } else if (attr == StyleableLookup.resolveInt("TextView_lineSpacingExtra")) {
                            lineSpacingExtra = textViewAttrs.getDimensionPixelSize(attr, lineSpacingExtra);
                        } else if (attr == StyleableLookup.resolveInt("TextView_lineSpacingMultiplier")) {
                            lineSpacingMultiplier = textViewAttrs.getFloat(attr, lineSpacingMultiplier);
                        } else if (attr == StyleableLookup.resolveInt("TextView_textAllCaps")) {
                            view.setAllCaps(textViewAttrs.getBoolean(attr, false));
                        } else if (attr == StyleableLookup.resolveInt("TextView_text")) {
                            // On a BetterTextView this runs its setText while phraseEnabled is
                            // still false during construction, so placeholders stay until
                            // readAttributes sets the text again.
                            view.setText(textViewAttrs.getText(attr));
                        }
                    }
                }

            }

            if (viewAttrs != null) {

                final int n = viewAttrs.getIndexCount();
                for (int i = 0; i < n; ++i) {
                    final int attr = viewAttrs.getIndex(i);
                    if (attr != 0) {
                        if (attr == StyleableLookup.resolveInt("View_focusable")) {
                            focusable = viewAttrs.getBoolean(attr, focusable);
                        } else if (attr == StyleableLookup.resolveInt("View_clickable")) {
                            clickable = viewAttrs.getBoolean(attr, clickable);
                        } else if (attr == StyleableLookup.resolveInt("View_longClickable")) {
                            longClickable = viewAttrs.getBoolean(attr, longClickable);
                        }
                    }
                }

            }

            // Text styling is applied only when a TextView or TextAppearance array was given, and
            // each value only when it was set: a highlight of 0 and a size below 0 count as unset.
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
                if (textColorHighlight != 0) {
                    view.setHighlightColor(textColorHighlight);
                }
                if (textSize >= 0) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                Typeface tf = null;
                // Typeface indexes 1, 2 and 3 pick sans serif, serif and monospace. Any other
                // value, including the unset -1, leaves the typeface alone, and textStyle is
                // applied only together with one of these.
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
                    view.setTypeface(tf, textStyle);
                }

            }

            if (textViewAttrs != null) {

                // A shadow is set only when a nonzero colour was read; the offsets and radius
                // default to 0.
                if (shadowColor != 0) {
                    view.setShadowLayer(r, dx, dy, shadowColor);
                }

                // Always applied when TextView attributes are present, so a view without
                // line-spacing attributes is reset to extra 0 and multiplier 1.
                view.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
            }

            // Flags not named in the attributes are written back with the values read from the
            // view at the start, which leaves them unchanged.
            if (viewAttrs != null) {
                view.setFocusable(focusable);
                view.setClickable(clickable);
                view.setLongClickable(longClickable);
            }

        }

    }

}
