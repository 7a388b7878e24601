/*
 * A SeekBar whose stops are labeled ticks. setAdapter builds one Tick per label, sets the maximum
 * and computes each tick's x from the width and the thumb radius; onSizeChanged repeats that
 * layout. The same ticks list is handed to TickProgressDrawable, which draws the lines and labels
 * from each tick's x and reached flag. Before each draw, onDraw marks every tick at or below the
 * progress as reached, moves the thumb to the highest of them and reports a changed tick through
 * the OnItemClickListener, so selection callbacks happen during drawing.
 */
package se.bratato.widget.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.AdapterView;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;


public class IndicatorSeekBar extends AppCompatSeekBar {

    /**
     * setAdapter fills label and index, layoutTicks fills x, and every draw rewrites reached.
     */
    public static class Tick {
        public String label;
        public int index;
        public int x;
        public boolean reached;

        @Override
        public boolean equals(final Object o) {
            // Only the index is compared; selectTick uses this to spot a change of tick.
            return ((Tick) o).index == index;
        }
    }

    private final List<Tick> ticks = new ArrayList<>();
    private final int indicatorColor;
    private AdapterView.OnItemClickListener itemClickListener;
    private ThumbDrawable thumb;
    /**
     * The last tick passed to the listener; it stays null until the first draw with at least two
     * ticks.
     */
    private Tick selectedTick = null;
    private final int textSize;

    public IndicatorSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.IndicatorSeekBar);
        // Styleable indexes 0 and 1 give the label color and the text size, which falls back to 12
        // pixels.
        indicatorColor = t.getColor(R.styleable.IndicatorSeekBar_indicatorColor, Color.WHITE);
        textSize = t.getDimensionPixelSize(R.styleable.IndicatorSeekBar_indicatorTextSize, 12);
        t.recycle();
        thumb = new ThumbDrawable(context.getResources().getColor(R.color.primary_green));
        setThumb(thumb);
        // The drawable gets the thumb radius as its gap and this same ticks list, so later changes
        // to the ticks show up without rebuilding it.
        setProgressDrawable(new TickProgressDrawable(this, thumb.getRadius(), ticks, indicatorColor, textSize));
        setPadding(0, 0, 0, 0);
    }

    public void setAdapter(final List<String> elements) {
        ticks.clear();
        int idx = 0;
        for (final String s : elements) {
            final Tick tick = new Tick();
            tick.label = s;
            tick.index = idx;
            ticks.add(tick);
            idx++;
        }
        // Max equals the element count, not count minus one: with three labels the progress runs
        // from 0 to 3, and both 2 and 3 reach all three ticks.
        setMax(elements.size());
        layoutTicks();
    }

    @Override
    public void setThumb(final Drawable thumb) {
        // Only a ThumbDrawable replaces the field; for any other drawable, onDraw and layoutTicks
        // keep using the previous one.
        if (thumb instanceof ThumbDrawable) {
            this.thumb = (ThumbDrawable) thumb;
        }
        super.setThumb(thumb);
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        if (thumb != null && ticks.size() > 1) {
            final Rect r = thumb.copyBounds();
            Tick highest = null;
            for (int i = 0; i < ticks.size(); i++) {
                // Ticks are visited in ascending order, so the thumb ends at the highest tick
                // whose index is at most the progress, and only that tick is passed to
                // selectTick.
                if (getProgress() >= i) {
                    r.right = ticks.get(i).x;
                    r.left = ticks.get(i).x;
                    // The thumb bounds shrink to zero width at the tick's x.
                    thumb.setBounds(r);
                    ticks.get(i).reached = true;
                    highest = ticks.get(i);
                } else {
                    ticks.get(i).reached = false;
                }
            }
            if (highest != null) {
                selectTick(highest);
            }
        }
        super.onDraw(canvas);
    }

    private void selectTick(final Tick tick) {
        if (selectedTick == null || !selectedTick.equals(tick)) {
            if (itemClickListener != null) {
                // The parent is null, and both position and id carry the tick index.
                itemClickListener.onItemClick(null, IndicatorSeekBar.this, tick.index, tick.index);
            }
            selectedTick = tick;
        }
    }

    @Override
    protected synchronized void onMeasure(final int widthSize, final int heightSize) {
        // This cast holds because the constructor installs a TickProgressDrawable.
        final TickProgressDrawable seekbarDrawable = (TickProgressDrawable) getProgressDrawable();
        int dw = 0;
        int dh = 0;
        if (seekbarDrawable != null) {
            dw = seekbarDrawable.getIntrinsicWidth();
            final int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
            dh = Math.max(thumbHeight, seekbarDrawable.getIntrinsicHeight());
        }
        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(dw, widthSize), resolveSize(dh, heightSize));
    }

    private void layoutTicks() {
        final int count = ticks.size();
        // The division is on ints before the float store: width 500, radius 10 and five ticks give
        // (500 - 40 - 32) / 4 = 107, so x runs 20, 127, 234, 341, 448.
        final float space = count > 1 ? (getWidth() - thumb.getRadius() * 4 - 32) / (count - 1) : 0;
        for (final Tick tick : ticks) {
            tick.x = (int) (thumb.getRadius() * 2 + tick.index * space);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Tick positions depend on the width, which is zero before the first layout, so they are
        // computed again here.
        layoutTicks();
    }

    public void setOnItemClickListener(final AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
