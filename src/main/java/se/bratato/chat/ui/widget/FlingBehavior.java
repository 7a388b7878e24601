/*
 * App bar behavior that corrects flings from a nested scrolling child using the direction of the
 * latest pre-scroll. onNestedPreScroll records whether dy was positive. onNestedFling flips the
 * fling's sign when it disagrees with that direction, then for a RecyclerView fling toward the top
 * reports it consumed only once the list's first child is past adapter position 3.
 */
package se.bratato.chat.ui.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class FlingBehavior extends AppBarLayout.Behavior {

    /**
     * Overwritten on every pre-scroll, so it reflects only the latest one; false before any has
     * happened.
     */
    private boolean lastScrollWasDown;

    public FlingBehavior() {
        super();
    }

    public FlingBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(final CoordinatorLayout parent, final AppBarLayout child,
                     final View directTargetChild, final float velocityX, final float velocityY,
                     boolean consumed) {

        // Reverse the fling when it opposes the direction of the last scroll.
        float mVelocityY = velocityY;
        // For example, velocityY 900 after a pre-scroll with dy -12 becomes -900.
        if ((velocityY > 0 && !lastScrollWasDown) || (velocityY < 0 && lastScrollWasDown)) {
            mVelocityY = velocityY * -1;
        }

        if (directTargetChild instanceof RecyclerView && mVelocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) directTargetChild;
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
            // Overwrites the incoming flag: a first child at adapter position 4 or later gives
            // true, and 0 to 3 gives false.
            consumed = childAdapterPosition > 3;
        }

        return super.onNestedFling(parent, child, directTargetChild, velocityX,
                mVelocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout, final AppBarLayout abl, final View target, final int dx,
                  final int dy, final int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed);
        lastScrollWasDown = dy > 0;
    }
}
