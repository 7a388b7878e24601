/*
 * Draws a circular progress spinner: a filled disc with a stroked closed path on top that morphs
 * between a V of straight lines (CONTRACTED) and a circle (EXPANDED). onBoundsChange derives all
 * geometry from the bounds and fills endPoints for the current state. setState snapshots the shape
 * currently shown into startPoints, restarts the clock and computes new endPoints. draw eases
 * between the two sets over 300 ms while rotating 120 degrees. Once expanded and settled, it
 * instead draws 24 rotating dots while a plain ring thins and fades, and it keeps invalidating
 * itself for as long as it stays expanded.
 */
package se.bratato.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import se.bratato.ui.ColorUtils;
import se.bratato.ui.MathUtils;

public class SpinnerDrawable extends Drawable {

    /**
     * Overwritten by every constructor call because it is static; only the minimum size methods
     * read it.
     */
    private static float density = 1.0f;
    /**
     * Milliseconds for the shape morph and its 120 degree rotation.
     */
    private static final int STATE_TRANSITION_LENGTH = 300;
    /**
     * Milliseconds for the ring to thin and fade after an expansion completes.
     */
    private static final int BEGIN_ANIMATION_LENGTH = 700;
    // Bezier control point distance for approximating a quarter circle
    private static final float CONTROL_FACTOR = 0.5522848f;

    /**
     * Default decelerate curve, 1 - (1 - x)^2, used to ease every time fraction in this class.
     */
    private final Interpolator interpolator;
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint redPaint;
    /**
     * Reused on every frame and rewound before the path is rebuilt.
     */
    private final Path path;
    private float centerX;
    private float centerY;
    private float strokeWidth;
    private float radius;
    private float outerRadius;
    private float spanX;
    private float spanY;
    /**
     * Elapsed realtime of the last state change. It starts at zero, so the first draw sees the
     * transition as finished and shows endPoints directly.
     */
    private long startTime;
    private int fillColor;
    private int strokeColor;
    private final RectF circleBounds = new RectF();

    public enum ArcState {
        CONTRACTED,
        EXPANDED
    }

    private ArcState state = ArcState.CONTRACTED;

    /**
     * One cubic segment: two control points and the point it ends at. For index 0, only endPoint
     * is used, as the path's starting point.
     */
    class ControlPoints {
        public final PointF controlA = new PointF();
        public final PointF controlB = new PointF();
        public final PointF endPoint = new PointF();
    }

    /**
     * startPoints is the shape when the last transition began, endPoints is the target for the
     * current state, and currentPoints is rebuilt from both on each frame.
     */
    private final ControlPoints[] startPoints = new ControlPoints[5];
    private final ControlPoints[] currentPoints = new ControlPoints[5];
    private final ControlPoints[] endPoints = new ControlPoints[5];
    /**
     * Drawable alpha from 0 to 255, multiplied into the fill and stroke colors.
     */
    private int alpha = 255;

    public SpinnerDrawable(Context context, int fillColor, int strokeColor) {
        density = context.getResources().getDisplayMetrics().density;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(Color.RED);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        path = new Path();
        interpolator = new DecelerateInterpolator();
        new DecelerateInterpolator(3.0f);
        for (int i = 0; i < startPoints.length; i++) {
            startPoints[i] = new ControlPoints();
            currentPoints[i] = new ControlPoints();
            endPoints[i] = new ControlPoints();
        }
        setFillColor(fillColor);
        setStrokeColor(strokeColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // Background disc whose radius is half the bounds' shorter side.
        canvas.drawCircle(centerX, centerY, outerRadius, fillPaint);

        canvas.save();
        float percent;

        // Settled expanded phase: the morph time has passed and the state is not CONTRACTED.
        if (SystemClock.elapsedRealtime() >= startTime + STATE_TRANSITION_LENGTH && state != ArcState.CONTRACTED) {
            strokePaint.setStyle(Paint.Style.FILL);
            // One full turn every 6000 ms; for example, 1500 ms after the morph ends gives 1500 /
            // 6000 * 360 = 90 degrees.
            canvas.rotate(((SystemClock.elapsedRealtime() - startTime - STATE_TRANSITION_LENGTH) % 6000) / 6000.0f * 360.0f, centerX, centerY);

            canvas.save();
            // 24 dots at 15 degree steps cover the full circle; each sits on the ring and is one
            // stroke width across.
            for (int i = 0; i < 24; i++) {
                canvas.drawCircle(centerX, centerY - radius, strokePaint.getStrokeWidth() / 2.0f, strokePaint);
                canvas.rotate(15.0f, centerX, centerY);
            }
            canvas.restore();

            strokePaint.setStyle(Paint.Style.STROKE);
            // For example, 350 ms into the phase gives a fraction of 0.5, which eases to 0.75. The
            // ring is then drawn a quarter of the stroke width wide with alpha 63, and it stops
            // being drawn at 700 ms.
            float startingPercent = interpolator.getInterpolation(MathUtils.clamp((SystemClock.elapsedRealtime() - startTime - STATE_TRANSITION_LENGTH) / (float) BEGIN_ANIMATION_LENGTH, 0.0f, 1.0f));
            if (startingPercent < 1.0f) {
                int c = strokePaint.getColor();
                strokePaint.setStrokeWidth(strokeWidth - strokeWidth * startingPercent);
                strokePaint.setColor(ColorUtils.withAlpha(c, (int) (255.0f - startingPercent * 255.0f)));
                canvas.drawCircle(centerX, centerY, radius, strokePaint);
                // The stroke paint is shared with the dots and the morph path, so its width and
                // color are put back after the fade.
                strokePaint.setStrokeWidth(strokeWidth);
                strokePaint.setColor(c);
            }
        } else {
            // Contracting unwinds the rotation from 120 degrees to 0, while expanding winds it
            // from 0 to 120.
            if (state == ArcState.CONTRACTED) {
                percent = interpolator.getInterpolation(MathUtils.clamp((SystemClock.elapsedRealtime() - startTime) / (float) STATE_TRANSITION_LENGTH, 0.0f, 1.0f));
                canvas.rotate(120 - percent * 120, centerX, centerY);
            } else {
                percent = interpolator.getInterpolation(MathUtils.clamp((SystemClock.elapsedRealtime() - startTime) / (float) STATE_TRANSITION_LENGTH, 0.0f, 1.0f));
                canvas.rotate(120 * percent, centerX, centerY);
            }

            // The path is built from five points: a move to point 0, then four cubic segments, and
            // then it is closed.
            path.rewind();
            interpolatePoints(currentPoints);
            path.moveTo(currentPoints[0].endPoint.x, currentPoints[0].endPoint.y);
            for (int i = 1; i < currentPoints.length; i++) {
                path.cubicTo(currentPoints[i].controlA.x, currentPoints[i].controlA.y, currentPoints[i].controlB.x, currentPoints[i].controlB.y, currentPoints[i].endPoint.x, currentPoints[i].endPoint.y);
            }
            path.close();
            canvas.drawPath(path, strokePaint);
        }

        canvas.restore();

        // Frames keep being requested during a morph, and for as long as the state is EXPANDED, so
        // the dots keep spinning.
        if (SystemClock.elapsedRealtime() < startTime + STATE_TRANSITION_LENGTH || state == ArcState.EXPANDED) {
            invalidateSelf();
        }
    }

    /**
     * Fills the given array by linearly interpolating every coordinate from startPoints to
     * endPoints at the eased time fraction. For example, an eased value of 0.5 places each point
     * halfway between the two.
     */
    private void interpolatePoints(ControlPoints[] interpolatingPoints) {
        float t = interpolator.getInterpolation(MathUtils.clamp((SystemClock.elapsedRealtime() - startTime) / (float) STATE_TRANSITION_LENGTH, 0.0f, 1.0f));
        for (int i = 0; i < interpolatingPoints.length; i++) {
            interpolatingPoints[i].endPoint.x = startPoints[i].endPoint.x + (endPoints[i].endPoint.x - startPoints[i].endPoint.x) * t;
            interpolatingPoints[i].endPoint.y = startPoints[i].endPoint.y + (endPoints[i].endPoint.y - startPoints[i].endPoint.y) * t;

            interpolatingPoints[i].controlA.x = startPoints[i].controlA.x + (endPoints[i].controlA.x - startPoints[i].controlA.x) * t;
            interpolatingPoints[i].controlA.y = startPoints[i].controlA.y + (endPoints[i].controlA.y - startPoints[i].controlA.y) * t;

            interpolatingPoints[i].controlB.x = startPoints[i].controlB.x + (endPoints[i].controlB.x - startPoints[i].controlB.x) * t;
            interpolatingPoints[i].controlB.y = startPoints[i].controlB.y + (endPoints[i].controlB.y - startPoints[i].controlB.y) * t;
        }
    }

    /**
     * Writes the target shape for the current state into endPoints, using the geometry from
     * onBoundsChange.
     */
    private void updatePoints() {
        switch (state) {
            case CONTRACTED:
                // The V runs from the top left to the bottom center, then to the top right, back
                // to the bottom center and back to the start.
                endPoints[0].endPoint.x = centerX - spanX / 2.0f;
                endPoints[0].endPoint.y = centerY - spanY / 2.0f;

                endPoints[1].endPoint.x = centerX;
                endPoints[1].endPoint.y = centerY + spanY / 2.0f;

                endPoints[2].endPoint.x = centerX + spanX / 2.0f;
                endPoints[2].endPoint.y = centerY - spanY / 2.0f;

                endPoints[3].endPoint.x = centerX;
                endPoints[3].endPoint.y = centerY + spanY / 2.0f;

                endPoints[4].endPoint.x = endPoints[0].endPoint.x;
                endPoints[4].endPoint.y = endPoints[0].endPoint.y;

                // In the contracted shape each control point equals a segment end, so every cubic
                // is a straight line, while the point count still matches the circle for
                // interpolation.
                endPoints[1].controlA.x = endPoints[0].endPoint.x;
                endPoints[1].controlA.y = endPoints[0].endPoint.y;
                endPoints[1].controlB.x = endPoints[1].endPoint.x;
                endPoints[1].controlB.y = endPoints[1].endPoint.y;

                endPoints[2].controlA.x = endPoints[1].endPoint.x;
                endPoints[2].controlA.y = endPoints[1].endPoint.y;
                endPoints[2].controlB.x = endPoints[2].endPoint.x;
                endPoints[2].controlB.y = endPoints[2].endPoint.y;

                endPoints[3].controlA.x = endPoints[2].endPoint.x;
                endPoints[3].controlA.y = endPoints[2].endPoint.y;
                endPoints[3].controlB.x = endPoints[3].endPoint.x;
                endPoints[3].controlB.y = endPoints[3].endPoint.y;

                endPoints[4].controlA.x = endPoints[3].endPoint.x;
                endPoints[4].controlA.y = endPoints[3].endPoint.y;
                endPoints[4].controlB.x = endPoints[4].endPoint.x;
                endPoints[4].controlB.y = endPoints[4].endPoint.y;
                break;

            case EXPANDED:
                // The circle is four quarter arcs, running from the left to the bottom, the right,
                // the top and back to the left, with controls CONTROL_FACTOR * radius away from
                // each end.
                endPoints[0].endPoint.x = centerX - radius;
                endPoints[0].endPoint.y = centerY;

                endPoints[1].endPoint.x = centerX;
                endPoints[1].endPoint.y = centerY + radius;
                endPoints[1].controlA.x = centerX - radius;
                endPoints[1].controlA.y = centerY + (CONTROL_FACTOR * radius);
                endPoints[1].controlB.x = centerX - (CONTROL_FACTOR * radius);
                endPoints[1].controlB.y = centerY + radius;

                endPoints[2].endPoint.x = centerX + radius;
                endPoints[2].endPoint.y = centerY;
                endPoints[2].controlA.x = centerX + (CONTROL_FACTOR * radius);
                endPoints[2].controlA.y = centerY + radius;
                endPoints[2].controlB.x = centerX + radius;
                endPoints[2].controlB.y = centerY + (CONTROL_FACTOR * radius);

                endPoints[3].endPoint.x = centerX;
                endPoints[3].endPoint.y = centerY - radius;
                endPoints[3].controlA.x = centerX + radius;
                endPoints[3].controlA.y = centerY - (CONTROL_FACTOR * radius);
                endPoints[3].controlB.x = centerX + (CONTROL_FACTOR * radius);
                endPoints[3].controlB.y = centerY - radius;

                endPoints[4].endPoint.x = endPoints[0].endPoint.x;
                endPoints[4].endPoint.y = endPoints[0].endPoint.y;
                endPoints[4].controlA.x = centerX - (CONTROL_FACTOR * radius);
                endPoints[4].controlA.y = centerY - radius;
                endPoints[4].controlB.x = centerX - radius;
                endPoints[4].controlB.y = centerY - (CONTROL_FACTOR * radius);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The bounds' shorter side is divided into 29 units. For example, a 58 px side gives 2 px
        // per unit, an outer radius of 29, a stroke of 2.5, a V of 16 by 10 and a ring radius of
        // 20.
        outerRadius = Math.min(getBounds().height(), getBounds().width());
        centerX = getBounds().exactCenterX();
        centerY = getBounds().exactCenterY();
        float DENSITY_FACTOR = outerRadius / (16 + 13);
        outerRadius *= 0.5f;
        strokeWidth = DENSITY_FACTOR * 1.25f;
        spanX = DENSITY_FACTOR * 8.0f;
        spanY = DENSITY_FACTOR * 5.0f;
        strokePaint.setStrokeWidth(strokeWidth);
        radius = DENSITY_FACTOR * 10.0f;

        circleBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // Only endPoints are recomputed, so a morph still in progress continues from a startPoints
        // snapshot taken with the old geometry.
        updatePoints();
    }

    @Override
    public void setAlpha(int alpha) {
        // Colors are reapplied so the new alpha is folded into both paints.
        this.alpha = alpha;
        setFillColor(fillColor);
        setStrokeColor(strokeColor);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
        strokePaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Returning -1 means the drawable has no intrinsic size and takes the bounds it is given.
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    @Override
    public int getMinimumWidth() {
        // The 29-unit grid at 1 dp per unit, converted to pixels.
        return (int) Math.ceil((16 + 13) * density);
    }

    @Override
    public int getMinimumHeight() {
        return (int) Math.ceil((16 + 13) * density);
    }

    public SpinnerDrawable setState(ArcState newState) {
        if (newState != state) {
            // The snapshot must come before startTime is reset, because interpolatePoints reads
            // startTime. A change made in the middle of a morph therefore starts from the shape
            // currently on screen.
            interpolatePoints(startPoints);
            startTime = SystemClock.elapsedRealtime();
            state = newState;
            // This must run after the state is assigned, because it picks the target shape from
            // the state.
            updatePoints();
            invalidateSelf();
        }
        return this;
    }

    public SpinnerDrawable setFillColor(int c) {
        fillColor = c;
        // The color's own alpha is scaled by the drawable alpha; for example, a color alpha of 200
        // and a drawable alpha of 128 give 100.
        fillPaint.setColor(ColorUtils.withAlpha(c, (int) (Color.alpha(c) * (alpha / 255.0f))));
        invalidateSelf();
        return this;
    }

    public SpinnerDrawable setStrokeColor(int c) {
        strokeColor = c;
        strokePaint.setColor(ColorUtils.withAlpha(c, (int) (Color.alpha(c) * (alpha / 255.0f))));
        invalidateSelf();
        return this;
    }
}
