/*
 * Reads the divider drawable once from the theme. On each layout pass it reserves the divider's
 * height under each item and paints the divider in that gap. Both steps skip the last adapter
 * position and children without a position, and both do nothing when the theme gives no divider.
 */
package se.bratato.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below every item of a vertical list but the last, and leaves
 * room for it under each item.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable divider;

    public DividerItemDecoration(Context context) {
        // The typed array must be recycled after use; the drawable taken from it is kept in the
        // field.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        // Taken from the adapter's item count, not the child count, so only the adapter's true
        // last item goes without a divider, even when some items are off screen.
        final int lastPosition = state.getItemCount() - 1;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            // Children not bound to an adapter position get no divider.
            if (position == RecyclerView.NO_POSITION || position >= lastPosition) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the divider under an item while it moves; e.g. bottom 200,
            // margin 8 and translation -20.4 give a top of 188.
            final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        final int lastPosition = state.getItemCount() - 1;
        if (divider == null || position == RecyclerView.NO_POSITION || position >= lastPosition) {
            outRect.set(0, 0, 0, 0);
        } else {
            // A bottom inset equal to the divider's height leaves the gap that onDraw paints into.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }
}
