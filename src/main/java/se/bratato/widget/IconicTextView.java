/*
 * Shows an icon glyph from an icon font next to the view's text, and upper-cases only the text
 * part when all caps is on. The icon is a SpannableString whose span draws it with the icon
 * typeface, and the text is kept separately in the text field. refreshText combines the two on the
 * chosen side and writes the result through setText. A TextWatcher feeds each edit back into text
 * and calls refreshText. getText returns that field rather than the TextView's own content.
 */
package se.bratato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import com.efritin.R;
import se.bratato.text.CustomTypefaceSpan;
import se.bratato.ui.FontCache;

public class IconicTextView extends TextView {
	private SpannableString icon = null;
	/**
	 * Starts as the text set in the layout and is replaced on each edit. After an edit it may
	 * already contain the icon, which refreshText checks for.
	 */
	private CharSequence text = null;
	private boolean iconOnRight = false;
	private TextWatcher textWatcher;

	/**
	 * Skips initAttributes, so this instance has no text watcher, no icon and no custom all-caps
	 * handling unless setIcon or setAllCaps is called.
	 */
	public IconicTextView(Context context) {
		super(context);
	}

	public IconicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributes(attrs, 0);
	}

	public IconicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initAttributes(attrs, defStyleAttr);
	}

	/**
	 * Runs from the attribute constructors. It reads the icon name and position, detects
	 * textAllCaps from the text appearance, then installs the caps handling and the text watcher.
	 * Only then does it set the icon, which triggers the first combined text.
	 */
	private void initAttributes(AttributeSet attrs, int defStyleAttr) {
		// Keep the text set from the layout
		text = super.getText();

		// Prevent getting icon font in edit mode and getting error
		if (isInEditMode()) {
			return;
		}

		// Add a text watcher so icon remains present on text change
		textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				text = s;

				refreshText();
			}
		};

		String iconName = null;

		// Retrieve attributes
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconicTextView, 0, defStyleAttr);

			// Icon selector
			iconName = a.getString(R.styleable.IconicTextView_iconName);

			// Icon layout
			int gravity = a.getInteger(R.styleable.IconicTextView_iconPosition, 0);
			// An iconPosition of 1 puts the icon after the text; any other value, including the
			// default 0, keeps it before.
			if (gravity == 1) {
				iconOnRight = true;
			}

			a.recycle();
		}

		// Get text all caps
		boolean textAllCaps = false;
		// The TextAppearance styleable is looked up by name through StyleableLookup, and every
		// attribute index present in the resolved set is scanned.
		TypedArray b = getContext().getTheme()
				.obtainStyledAttributes(attrs, StyleableLookup.resolveIntArray("TextAppearance"), 0, defStyleAttr);

		if (b != null) {

			for (int i = 0, len = b.getIndexCount(); i < len; ++i) {
				int attr = b.getIndex(i);
				// Only the textAllCaps entry is used; other text appearance attributes are ignored
				// here.
				if (attr == StyleableLookup.resolveInt("TextAppearance_textAllCaps")) {
					// Get textAllCaps attribute
					textAllCaps = b.getBoolean(attr, false);
				}
			}

			b.recycle();
		}

		// Set default transformation method to prevent parent all caps
		super.setAllCaps(false);

		// Apply text all caps logic
		if (textAllCaps) {
			// Goes to the override below, which installs UppercaseTransformation instead of the
			// platform's all-caps handling.
			setAllCaps(true);
		}

		// Add text watcher
		addTextChangedListener(textWatcher);

		// Set icon
		setIcon(iconName);
	}

	// Rebuild the text so the icon stays present
	private void refreshText() {
		// Rebuilds unless the text already begins with the icon and a space, which is what the
		// left-side combination produces. This stops an edit to an already combined text from
		// getting a second icon prefix.
		if (text == null || icon == null || !text.toString().startsWith(icon.toString() + " ")) {
			// Stop listening for text change
			removeTextChangedListener(textWatcher);

			// The watcher is detached around this setText so the rebuild does not fire
			// afterTextChanged and loop back here.
			setText(iconOnRight ? getCombinedTextIconRight() : getCombinedTextIconLeft());

			// Add again text watcher
			if (textWatcher != null) {
				addTextChangedListener(textWatcher);
			}
		}
	}

	/**
	 * Example with icon "x" and text "Hi": appends "x", then " ", then "Hi" with a sans-serif
	 * span, giving "x Hi". With empty text the result is just "x", and with no icon just "Hi".
	 */
	private CharSequence getCombinedTextIconLeft() {
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		if (icon != null) {
			stringBuilder.append(icon);
		}

		if (icon != null && text != null && text.length() > 0) {
			stringBuilder.append(" ");
		}

		if (text != null && text.length() > 0) {
			SpannableString textSpannable = new SpannableString(text);
			// Prevents text from taking the typeface directly from the this text view
			textSpannable.setSpan(new TypefaceSpan("sans-serif"), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.append(textSpannable);
		}

		return stringBuilder;
	}

	/**
	 * Mirror image of the left variant: text first, then a space only when both parts are present,
	 * then the icon, e.g. "Hi x".
	 */
	private CharSequence getCombinedTextIconRight() {
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

		if (text != null && text.length() > 0) {
			SpannableString textSpannable = new SpannableString(text);
			// Prevents text from taking the typeface directly from the this text view
			textSpannable.setSpan(new TypefaceSpan("sans-serif"), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.append(textSpannable);
		}

		if (icon != null && text != null && text.length() > 0) {
			stringBuilder.append(" ");
		}

		if (icon != null) {
			stringBuilder.append(icon);
		}

		return stringBuilder;
	}

	public IconicTextView setIcon(String selector) {
		if (!TextUtils.isEmpty(selector)) {
			SpannableString iconSpannable = new SpannableString(selector);
			// The span covers the whole selector string, so every character of it is drawn with
			// the icon font loaded through FontCache.
			iconSpannable.setSpan(new CustomTypefaceSpan(FontCache.loadTypeface(getContext(), "icon_fonts.ttf"),
					new CustomTypefaceSpan.BaselineShifter() {
						@Override
						public int shift(TextPaint paint) {
							// Ascent is negative, so this yields a positive shift of one eighth of
							// it; an ascent of -40 gives 5.
							return -(int) (paint.ascent() / 8);
						}
					}), 0, selector.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			this.icon = iconSpannable;

			refreshText();
		} else if (icon != null) {
			icon = null;

			refreshText();
		}

		// Returns this so calls can be chained.
		return this;
	}

	@Override
	public CharSequence getText() {
		return text;
	}

	public CharSequence getIcon() {
		return icon;
	}

	// Use a custom uppercase transformation that leaves the icon untouched
	@Override
	public void setAllCaps(boolean allCaps) {
		// Either case replaces the transformation method, then rebuilds the text so the displayed
		// content reflects the change.
		if (allCaps) {
			setTransformationMethod(new UppercaseTransformation(getContext()));
		} else {
			setTransformationMethod(null);
		}

		refreshText();
	}

	/**
	 * An inner class, so it reads the enclosing view's current icon on every transformation. The
	 * locale is taken once, when the transformation is created.
	 */
	private class UppercaseTransformation implements TransformationMethod {

		private final Locale locale;

		public UppercaseTransformation(Context context) {
			this.locale = context.getResources().getConfiguration().locale;
		}

		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			if (source != null) {
				String result = source.toString();

				// Special case result if the text contains a SpannableString typed icon
				if (icon != null && result.startsWith(icon.toString()) && source instanceof Spanned) {
					String newIcon = icon.toString() + result.substring(icon.length()).toUpperCase(locale);
					SpannableString newCharSequence = new SpannableString(newIcon);
					TextUtils.copySpansFrom((Spanned) source, 0, source.length(), null, newCharSequence, 0);

					return newCharSequence;
				} else if (icon != null && result.endsWith(icon.toString()) && source instanceof Spanned) {
					int textEnd = result.length() - icon.length();
					String newText = result.substring(0, textEnd).toUpperCase(locale) + icon.toString();
					SpannableString newCharSequence = new SpannableString(newText);
					TextUtils.copySpansFrom((Spanned) source, 0, source.length(), null, newCharSequence, 0);

					return newCharSequence;
				} else {
					// Normal case
					return result.toUpperCase(locale);
				}
			}
			// A null source stays null.
			return null;
		}

		@Override
		public void onFocusChanged(
				View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {}
	}
}
