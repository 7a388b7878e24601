/*
 * Draws a seek bar track from the shared tick list rather than from a progress level: a thin
 * inactive line, a thicker active line and each tick's label above the line. Positions come from
 * the tick x values IndicatorSeekBar lays out, and the choice of active or inactive comes from the
 * reached flags its onDraw sets, so this drawable keeps no progress state of its own. Reached
 * labels use the color passed in, and the line colors are fixed. The intrinsic height places the
 * line and also feeds the seek bar's measurement.
 */
package se.bratato.widget.seekbar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.List;

public class TickProgressDrawable extends Drawable {
    private final List<IndicatorSeekBar.Tick> ticks;
    private final Paint activeTextPaint;
    private final Paint inactiveTextPaint;
    private final Paint activeLinePaint;
    private final Paint inactiveLinePaint;
    /**
     * This receives the thumb radius and widens both ends of the lines.
     */
    private final int tickGap;
    /**
     * This value is in raw pixels and is added to a dp value in labelOffset.
     */
    private final int padding = 25;
    private final IndicatorSeekBar seekBar;
    private final int textHeight;
    private final int textSize;
    private final int activeColor = Color.parseColor("#009877");
    private final int inactiveColor = Color.parseColor("#e7edee");
    private final float labelOffset;

    public TickProgressDrawable(final IndicatorSeekBar seekBar, final int tickGap, final List<IndicatorSeekBar.Tick> ticks, final int color, final int textSize) {
        this.seekBar = seekBar;
        this.ticks = ticks;
        this.textSize = textSize;
        inactiveTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactiveTextPaint.setColor(inactiveColor);
        inactiveTextPaint.setAlpha(255);
        activeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activeTextPaint.setColor(color);
        activeTextPaint.setAlpha(255);
        this.tickGap = tickGap;
        inactiveLinePaint = new Paint();
        inactiveLinePaint.setColor(inactiveColor);
        inactiveLinePaint.setStrokeWidth(dpToPx(1));
        activeLinePaint = new Paint();
        activeLinePaint.setColor(activeColor);
        activeLinePaint.setStrokeWidth(dpToPx(3));
        final Rect textDimensions = new Rect();
        // The text height is measured at twice textSize before both paints are reset, so
        // textHeight reflects the larger size: a textSize of 12 measures "M" at 24.
        activeTextPaint.setTextSize(this.textSize * 2);
        activeTextPaint.getTextBounds("M", 0, 1, textDimensions);
        inactiveTextPaint.setTextSize(this.textSize);
        activeTextPaint.setTextSize(this.textSize);
        textHeight = textDimensions.height();
        // With density 2, labelOffset is 6 + 25 = 31 pixels above the line.
        labelOffset = dpToPx(3) + padding;
    }

    @Override
    protected final boolean onStateChange(final int[] state) {
        // Every state change causes a redraw, while the false return reports no change in
        // appearance.
        invalidateSelf();
        return false;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    /**
     * Alpha requests have no effect, and the text paints stay at alpha 255.
     */
    @Override
    public void setAlpha(final int alpha) {

    }

    @Override
    public void setColorFilter(final ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(final Canvas canvas) {
        // The track line sits at the bottom of the intrinsic height, below the labels.
        final int y = getIntrinsicHeight();
        if (ticks.size() == 0) {
            final float x = getBounds().right;
            // With no ticks, only an inactive line is drawn, running 20dp past the right bound.
            canvas.drawLine(0, y, x + dpToPx(20), y, inactiveLinePaint);
        } else {
            for (final IndicatorSeekBar.Tick tick : ticks) {
                drawLabel(canvas, tick, y);
                // Lines are drawn only for reached ticks, and each later reached tick paints both
                // lines again. After the loop the active line therefore ends about 2*tickGap dp
                // past the highest reached tick, and the inactive line runs on from there to past
                // the last tick. When no tick is reached, only the labels are drawn.
                if (tick.reached) {
                    canvas.drawLine(tick.x, y, ticks.get(ticks.size() - 1).x + tickGap + 16, y, inactiveLinePaint);
                    canvas.drawLine(ticks.get(0).x - tickGap * 2, y, tick.x + dpToPx(tickGap * 2), y, activeLinePaint);
                }
            }
        }
    }

    private void drawLabel(final Canvas canvas, final IndicatorSeekBar.Tick tick, final float y) {
        final float labelHeight = y - labelOffset;
        if (tick.reached) {
            // The paint keeps its default left alignment, so the label starts at tick.x with its
            // baseline labelOffset above the line.
            canvas.drawText(tick.label, tick.x, labelHeight, activeTextPaint);
        } else {
            canvas.drawText(tick.label, tick.x, labelHeight, inactiveTextPaint);
        }
    }

    @Override
    public final int getIntrinsicHeight() {
        // For example, tickGap 10, labelOffset 31 and textHeight 17 give 58.
        return (int) (tickGap + Math.abs(labelOffset) + textHeight);
    }

    private float dpToPx(final int valueInDp) {
        final DisplayMetrics metrics = seekBar.getContext().getResources().getDisplayMetrics();
        // Converts dp to pixels using the display density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }
}
