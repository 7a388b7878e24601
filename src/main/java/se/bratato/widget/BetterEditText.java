/*
 * An EditText subclass that restyles itself from standard View, TextView and TextAppearance
 * attributes through the nested TextViewStyler, reads autoFit and typefaceAsset from the
 * BetterTextView styleable, and can shrink its text so a single line fits its width. Each
 * constructor runs the styler and then readAttributes, skipping both in layout-editor preview.
 * readAttributes snapshots the paint into measurePaint and the text size into maxTextSize, and
 * fitTextSize depends on both. With autoFit on, onMeasure, onTextChanged and onSizeChanged each
 * call fitTextSize, which binary-searches a pixel size between minTextSize and maxTextSize.
 */
package se.bratato.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.efritin.R;

/**
 * A custom edit text that supports some attributes not supported by default in the standard Android edit text.
 * Specifically:
 * - custom defined fonts via the font attribute
 * - auto fit the text by setting the autoFit attribute to true
 */
public class BetterEditText extends AppCompatEditText {
	/**
	 * When true, the text size is refitted on measure, on every text change and on width changes;
	 * the XML autoFit attribute overrides this default.
	 */
	private boolean autoFit = false;
	
	/**
	 * Upper bound in pixels for the fit search, taken from the text size at the end of
	 * readAttributes; it stays 0 until then.
	 */
	private float maxTextSize;
	
	/**
	 * Lower bound in pixels; fitTextSize returns exactly this when even this size is too wide, or
	 * when the gap to maxTextSize is 0.5 or less.
	 */
	private float minTextSize = 2;
	
	/**
	 * Separate paint for trial measurements, so searching never changes the size on the view's own
	 * paint.
	 */
	private Paint measurePaint;
	
	public BetterEditText(Context context) {
		super(context);
		if (!isInEditMode()) {
			TextViewStyler.applyAttributes(this, null, 0);
			readAttributes((AttributeSet) null);
		}
	}
	
	public BetterEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			// The styler runs before readAttributes so that a textSize from XML or the style is
			// already in place when maxTextSize is captured.
			TextViewStyler.applyAttributes(this, attrs, 0);
			readAttributes(attrs);
		}
	}
	
	public BetterEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			TextViewStyler.applyAttributes(this, attrs, defStyle);
			readAttributes(attrs);
		}
	}

    @Override
    public void setTextAppearance(Context context, int resid) {
        // Routes through TextViewStyler instead of super, using resid as the default style
        // resource for the View, TextView and TextAppearance arrays.
        TextViewStyler.applyTextAppearance(this, resid);
    }
	
	private void readAttributes(AttributeSet attrs) {
		String font = null;
		if (attrs != null) {
	        // Uses the BetterTextView styleable, so the same autoFit and typefaceAsset attributes
	        // serve this widget.
	        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BetterTextView, 0, 0);
	        autoFit = a.getBoolean(R.styleable.BetterTextView_autoFit, autoFit);
	        font = a.getString(R.styleable.BetterTextView_typefaceAsset);
	        a.recycle();
		}
        // Without a typefaceAsset the typeface becomes Typeface.DEFAULT, replacing any
        // android:typeface the styler applied just before.
        if (font != null) {
        	setTypeface(BetterTextView.loadTypeface(getContext(), font));
        } else {
        	setTypeface(Typeface.DEFAULT);
        }
        // keep the input type password if specified in the xml 
		if (isPasswordType(getInputType()))
			setTransformationMethod(new PasswordTransformationMethod());
		
        // Created after the typeface is set, so the copied paint starts with the final typeface;
        // maxTextSize becomes the current size in pixels.
        measurePaint = new TextPaint();
        measurePaint.set(getPaint());
        maxTextSize = getTextSize();
	}
	
	@Override
	public void setInputType(int type) {
		// Reapplies the password masking after super.setInputType for the two text password
		// variations; other types keep whatever transformation super left.
		super.setInputType(type);
		if (isPasswordType(type))
			setTransformationMethod(new PasswordTransformationMethod());
	}
	
	private static boolean isPasswordType(int type) {
		// Keeps only class and variation bits, so flags such as TYPE_TEXT_FLAG_NO_SUGGESTIONS do
		// not stop a match, while a number-class password does not match.
		int variation = type & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
		return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
				|| variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
	}
	
	/**
	 * Set the font for this edit text
	 * @param font String name of the font
	 */
	public void setFont(String font) {
		setTypeface(BetterTextView.loadTypeface(getContext(), font));
	}
	
	/**
	 * Set the font for this edit text
	 * @param font resId of a String resource that is the name of the font
	 */
	public void setFont(int font) {
		// The id is first resolved to a string; an unknown id makes getString throw
		// Resources.NotFoundException.
		setTypeface(BetterTextView.loadTypeface(getContext(), getContext().getString(font)));
	}
	
	private void fitTextSize(String text, int width) {
        // A width of 0, as getWidth() returns before the first layout, leaves the size unchanged.
        if (width > 0) {
            // If the padding exceeds the width this is negative, nothing fits and the result is
            // minTextSize.
            int availableWidth = width - getPaddingLeft() - getPaddingRight();
            
            // Despite the name this is maxTextSize, the ceiling of the search.
            float heightLimit = getMaxTextSize();
            float trySize = heightLimit;
            float bottomSize = getMinTextSize();
            
            // Copied again on each call so trial measurements use the current typeface and scale.
            measurePaint.set(getPaint());
            
            // binary search for the largest text size that still fits the available width
            float boundedSize = heightLimit;
            // With min 2 and max 20 and all sizes fitting, the tries are 11, 15.5, 17.75, 18.875,
            // 19.4375 and 19.71875, after which the gap is below 0.5 and 19.71875 is used.
            while ((boundedSize - bottomSize) > 0.5f) {
              
              trySize = (boundedSize + bottomSize) / 2.0f;
              measurePaint.setTextSize(trySize);

              float currentWidth = measurePaint.measureText(text);
              
              // A width equal to the available width counts as too wide.
              if (currentWidth >= availableWidth) {
                  boundedSize = trySize;
              } else {
                  bottomSize = trySize;
              }
            }
            
            // bottomSize is always a size that fitted, or the unchanged minimum.
            float textSize = bottomSize;
            // Pixels, because both bounds come from getTextSize; maxTextSize is not lowered here,
            // so text can grow back when it shortens.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if (isAutoFit()) {
	        // For an UNSPECIFIED spec this size can be 0, in which case fitTextSize does nothing.
	        int width = MeasureSpec.getSize(widthMeasureSpec);
	        int oldHeight = getMeasuredHeight();
			fitTextSize(getText().toString(), width);
			// Keeps the height measured by super at the old text size; only the text size changes.
			setMeasuredDimension(width, oldHeight);
        }
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		if (isAutoFit()) {
			// Uses the laid-out width; before the first layout this is 0 and fitting waits for
			// onSizeChanged or onMeasure.
			fitTextSize(text.toString(), getWidth());
		}
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Height-only changes do not refit.
		if (isAutoFit() && w != oldw) {
	        fitTextSize(getText().toString(), w);
		}
	}

	
	public float getMaxTextSize() {
		return maxTextSize;
	}

	/**
	 * Takes effect on the next fit; no refit is started here.
	 */
	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	/**
	 * Takes effect on the next fit; no refit is started here.
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
	}

	public boolean isAutoFit() {
		return autoFit;
	}

	/**
	 * Does not refit by itself; the next measure, text change or width change will.
	 */
	public void setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
	}

    /**
     * Static helpers that read View, TextView and TextAppearance attribute arrays through
     * StyleableLookup and apply them to any TextView.
     */
    public static final class TextViewStyler {

        /**
         * Applies the View and TextView attributes from the given attribute set and default style.
         */
        public static final void applyAttributes(TextView view, AttributeSet attrs, int defStyle) {
            // Both arrays come from the same attrs and defStyle with no default style resource.
            TypedArray ta = view.getContext().getTheme().obtainStyledAttributes(attrs,
                    StyleableLookup.resolveIntArray("View"), defStyle, 0);
            final TypedArray a = view.getContext().getTheme().obtainStyledAttributes(attrs,
                    StyleableLookup.resolveIntArray("TextView"), defStyle, 0);

            // The textAppearance referenced inside the TextView array is resolved in
            // applyTextViewAttrs.
            applyTextViewAttrs(view, ta, a);

            ta.recycle();
            a.recycle();
        }

        /**
         * Applies the View, TextView and TextAppearance attributes of the given style resource.
         */
        public static final void applyTextAppearance(TextView view, int resid) {
            // With null attrs and resid as default style resource, values come from that style and
            // the theme.
            TypedArray ta = view.getContext().getTheme().obtainStyledAttributes(null,
                    StyleableLookup.resolveIntArray("View"), 0, resid);
            final TypedArray appearance = view.getContext().getTheme().obtainStyledAttributes(null,
                    StyleableLookup.resolveIntArray("TextView"), 0, resid);

            TypedArray a = view.getContext().getTheme().obtainStyledAttributes(null,
                    StyleableLookup.resolveIntArray("TextAppearance"), 0, resid);

            // The TextView array is passed as the a parameter and the TextAppearance array as the
            // appearance parameter.
            applyStyleArrays(view, ta, appearance, a);

            ta.recycle();
            appearance.recycle();
            a.recycle();
        }

        public static final void applyTextViewAttrs(TextView view, final TypedArray ta, final TypedArray a) {
            // -1 marks a missing textAppearance; then only the View and TextView arrays are
            // applied.
            final int appearance = a.getResourceId(StyleableLookup.resolveInt("TextView_textAppearance"), -1);
            TypedArray first = null;
            if (appearance != -1) {
                first = view.getContext().obtainStyledAttributes(appearance, StyleableLookup.resolveIntArray("TextAppearance"));
            }
            applyStyleArrays(view, ta, a, first);
            if (first != null) {
                first.recycle();
            }
        }

        /**
         * Merge order sets precedence: TextAppearance values are collected first and TextView
         * values overwrite them; View flags start from the view's current state. A null array is
         * skipped, and each one gates which setters run at the end.
         */
        @SuppressLint("NewApi")
        public static final void applyStyleArrays(TextView view, final TypedArray ta, final TypedArray a, final TypedArray appearance) {
            // Prepare values
            // View
            boolean focusable = view.isFocusable();
            boolean clickable = view.isClickable();
            boolean longClickable = view.isLongClickable();

            // TextAppearance
            int textColorHighlight = 0;
            ColorStateList textColor = null;
            ColorStateList textColorHint = null;
            ColorStateList textColorLink = null;
            // -1 here and in the two indexes below means unset; textSize stays unapplied while
            // negative.
            int textSize = -1;
            int typefaceIndex = -1;
            int styleIndex = -1;

            // TextView
            float shadowDx = 0, shadowDy = 0, shadowRadius = 0;

            int lineSpacingExtra = 0;
            float lineSpacingMultiplier = 1.0f;

            int shadowcolor = 0;

            // Put attributes from TextAppearance into temporary store
            if (appearance != null){
                // getIndexCount covers only attributes that have a value, so absent ones keep
                // their sentinels.
                final int indexCount = appearance.getIndexCount();

                for (int i = 0; i < indexCount; i++) {
                    int attr = appearance.getIndex(i);
                    if(attr == StyleableLookup.resolveInt("TextAppearance_textColorHighlight")){
                        textColorHighlight = appearance.getColor(attr, textColorHighlight);
                    }else if (attr == StyleableLookup.resolveInt("TextAppearance_textColor")) {
                        textColor = appearance.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_textColorHint")) {
                        textColorHint = appearance.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_textColorLink")) {
                        textColorLink = appearance.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_textSize")) {
                        textSize = appearance.getDimensionPixelSize(attr, textSize);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_typeface")) {
                        typefaceIndex = appearance.getInt(attr, -1);
                    } else if (attr == StyleableLookup.resolveInt("TextAppearance_textStyle")) {
                        styleIndex = appearance.getInt(attr, -1);
                    }
                }
            }

            if(a != null) {
                final int indexCount = a.getIndexCount();

                for (int i = 0; i < indexCount; i++) {
                    int attr = a.getIndex(i);
                    if (attr == 0) {
                        continue;
                    } else if (attr == StyleableLookup.resolveInt("TextView_gravity")) {
                        // Gravity, textScaleX, enabled and allCaps are applied at once; the rest
                        // are collected for the end.
                        view.setGravity(a.getInt(attr, view.getGravity()));
                    } else if (attr == StyleableLookup.resolveInt("TextView_textScaleX")) {
                        view.setTextScaleX(a.getFloat(attr, view.getScaleX()));
                    } else if (attr == StyleableLookup.resolveInt("TextView_shadowColor")) {
                        // The shadow values are applied together at the end and only when the
                        // colour is non-zero.
                        shadowcolor = a.getInt(attr, 0);
                    } else if (attr == StyleableLookup.resolveInt("TextView_shadowDx")) {
                        shadowDx = a.getFloat(attr, 0);
                    } else if (attr == StyleableLookup.resolveInt("TextView_shadowDy")) {
                        shadowDy = a.getFloat(attr, 0);
                    } else if (attr == StyleableLookup.resolveInt("TextView_shadowRadius")) {
                        shadowRadius = a.getFloat(attr, 0);
                    } else if (attr == StyleableLookup.resolveInt("TextView_enabled")) {
                        view.setEnabled(a.getBoolean(attr, view.isEnabled()));
                    }
                    // TextAppearance attributes - see above
                    else if (attr == StyleableLookup.resolveInt("TextView_textColorHighlight")) {
                        // Same keys as the TextAppearance loop; a value here replaces the one
                        // collected there.
                        textColorHighlight = a.getColor(attr, textColorHighlight);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textColor")) {
                        textColor = a.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textColorHint")) {
                        textColorHint = a.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textColorLink")) {
                        textColorLink = a.getColorStateList(attr);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textSize")) {
                        textSize = a.getDimensionPixelSize(attr, textSize);
                    } else if (attr == StyleableLookup.resolveInt("TextView_typeface")) {
                        typefaceIndex = a.getInt(attr, typefaceIndex);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textStyle")) {
                        styleIndex = a.getInt(attr, styleIndex);
                    }
                    // End TextAppearance attrs
                    else if (attr == StyleableLookup.resolveInt("TextView_lineSpacingExtra")) {
                        lineSpacingExtra = a.getDimensionPixelSize(attr, lineSpacingExtra);
                    } else if (attr == StyleableLookup.resolveInt("TextView_lineSpacingMultiplier")) {
                        lineSpacingMultiplier = a.getFloat(attr, lineSpacingMultiplier);
                    } else if (attr == StyleableLookup.resolveInt("TextView_textAllCaps")) {
                        view.setAllCaps(a.getBoolean(attr, false));
                    }
                }
            }

            if(ta != null) {
                final int indexCount = ta.getIndexCount();
                for (int i = 0; i < indexCount; i++) {
                    int attr = ta.getIndex(i);
                    if (attr == 0) {
                        continue;
                    } else if (attr == StyleableLookup.resolveInt("View_focusable")) {
                        // Defaults are the current values, so absent attributes leave the flag as
                        // it was.
                        focusable = ta.getBoolean(attr, focusable);
                    } else if (attr == StyleableLookup.resolveInt("View_clickable")) {
                        clickable = ta.getBoolean(attr, clickable);
                    } else if (attr == StyleableLookup.resolveInt("View_longClickable")) {
                        longClickable = ta.getBoolean(attr, longClickable);
                    }
                }
            }

            // Colours are set only when non-null; a highlight of 0 is treated as unset, so a fully
            // transparent highlight cannot be set this way.
            if(appearance != null || a != null) {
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
                // 1, 2 and 3 pick sans serif, serif and monospace; any other index leaves tf null,
                // so neither typeface nor styleIndex is applied.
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

            if(a != null) {

                if (shadowcolor != 0) {
                    view.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowcolor);
                }

                // Runs whenever the TextView array exists, so without line spacing attributes it
                // resets to 0 extra and a multiplier of 1.0.
                view.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
            }

            if(ta != null) {

                // Written whenever the View array exists; unchanged values are written back as
                // they were.
                view.setFocusable(focusable);
                view.setClickable(clickable);
                view.setLongClickable(longClickable);
            }
        }
    }

	
}
