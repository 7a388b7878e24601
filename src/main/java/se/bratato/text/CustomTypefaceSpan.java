/*
 * Applies one typeface to a stretch of text for both drawing and measuring. When the paint's
 * current style has bold or italic that the new typeface lacks, it fakes them with fake-bold and a
 * skew. An optional shifter then moves the baseline.
 */
package se.bratato.text;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    private final BaselineShifter shifter;

    public CustomTypefaceSpan(Typeface typeface, BaselineShifter shifter) {
        this.typeface = typeface;
        this.shifter = shifter;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyStyle(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyle(paint);
    }

    private void applyStyle(TextPaint paint) {
        Typeface original = paint.getTypeface();

        int origStyle = original != null ? original.getStyle() : 0;
        // These are the style bits on the current paint that the new typeface lacks. For example,
        // a current BOLD_ITALIC with an ITALIC typeface leaves BOLD, which is then faked.
        int transferred = origStyle & ~typeface.getStyle();

        if ((transferred & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((transferred & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
        // Adds to any shift already on the paint rather than replacing it; a null shifter adds
        // nothing.
        paint.baselineShift += shifter != null ? shifter.shift(paint) : 0;
    }

    public interface BaselineShifter {
        int shift(TextPaint paint);
    }
}
