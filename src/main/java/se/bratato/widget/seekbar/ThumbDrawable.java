/*
 * The seek bar's thumb: a filled circle of one color, centered in its bounds. IndicatorSeekBar
 * moves it by setting its bounds to zero width at a tick's x, so the circle is drawn around the
 * horizontal center of the bounds and not clipped to them. Its radius is also the gap the track
 * drawable leaves at the line's ends.
 */
package se.bratato.widget.seekbar;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class ThumbDrawable extends Drawable {

    private static final int RADIUS_DP = 8;

    private final Paint paint;
    private final int radius;

    public ThumbDrawable(final int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RADIUS_DP,
                Resources.getSystem().getDisplayMetrics());
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = getBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return radius * 2;
    }

    @Override
    public int getIntrinsicHeight() {
        return radius * 2;
    }

    @Override
    public void setAlpha(final int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
