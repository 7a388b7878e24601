/*
 * An image span that keeps its drawable only through a weak reference and reloads it with
 * getDrawable once it has been collected. getSize reports the drawable's right edge as its width
 * and copies the paint's font metrics, so the line height stays that of the text. draw shifts the
 * canvas to place the drawable relative to the text height and the line bottom.
 */
package se.bratato.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class LazyDrawableSpan extends ImageSpan {

    private WeakReference<Drawable> drawableRef;

    public LazyDrawableSpan(Context context, int drawableRes) {
        super(context, drawableRes);
    }

    @Override
    public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = loadDrawable();
        Rect rect = drawable.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = p.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;
            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }

        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {

        Drawable drawable = loadDrawable();
        // save and restore keep the translation from affecting later drawing on the canvas.
        canvas.save();

        int transY = drawable.getIntrinsicHeight();
        int ascent = paint.getFontMetricsInt().ascent;
        int descent = paint.getFontMetricsInt().descent;

        // Offset by the font metrics and align the drawable to the bottom of the line
        transY = (transY - descent + ascent) / 2;
        Rect rect = drawable.getBounds();
        // Adds the gap from the drawable's bottom edge to the line bottom. With bottom 60 and a
        // bounds bottom of 40, this gives 1 + 20 = 21.
        transY = transY + (bottom - rect.bottom);
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    private Drawable loadDrawable() {
        Drawable drawable = null;

        if (drawableRef != null) {
            drawable = drawableRef.get();
        }

        if (drawable == null) {
            drawable = getDrawable();
            // The new drawable is held only weakly, so a later call may reload it.
            drawableRef = new WeakReference<Drawable>(drawable);
        }

        return drawable;
    }
}
