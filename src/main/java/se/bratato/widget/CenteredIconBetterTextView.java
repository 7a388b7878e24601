/*
 * A BetterTextView that moves its left and right compound drawables next to the text instead of
 * leaving them at the view's edges. The work is done after a layout that reports a change. It
 * measures the text width and the content width between the paddings, then shifts each drawable's
 * bounds sideways by about half the spare room, keeping their vertical position.
 */
package se.bratato.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

public class CenteredIconBetterTextView extends BetterTextView {

    public CenteredIconBetterTextView(final Context context, final AttributeSet attrs, final int v) {
        super(context, attrs, v);
    }

    public CenteredIconBetterTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredIconBetterTextView(final Context context) {
        super(context);
    }

    @Override
    protected void onLayout(final boolean changed, final int leftOffset, final int topOffset, final int rightOffset,
            final int bottomOffset) {
        super.onLayout(changed, leftOffset, topOffset, rightOffset, bottomOffset);

        Rect textBounds = new Rect();
        Rect bounds = new Rect();

        if (changed) {
            CharSequence text = getText();

            // Empty text counts as zero width, so the icon alone is centred.
            if (text.length() > 0) {
                getPaint().getTextBounds(text.toString(), 0, text.length(), textBounds);
            } else {
                textBounds.setEmpty();
            }

            Layout layout = getLayout();
            int maxLineRight = 0;

            // The right edge of the widest laid-out line caps the width from getTextBounds, which
            // measures all the text as one run. With no layout, or when that edge is 0, the bounds
            // width is used.
            if (layout != null) {
                for (int i = 0; i < layout.getLineCount(); i++) {
                    maxLineRight = Math.max(maxLineRight, (int) layout.getLineRight(i));
                }
            }

            int textWidth;

            if (maxLineRight == 0) {
                textWidth = textBounds.width();
            } else {
                textWidth = Math.min(maxLineRight, textBounds.width());
            }

            final int width = getWidth() - (getPaddingLeft() + getPaddingRight());
            final Drawable[] drawables = getCompoundDrawables();

            if (drawables[0] != null) {
                int drawablesLength = 0;
                drawables[0].copyBounds(bounds);
                drawablesLength += bounds.width() + textWidth;

                // Example: content width 200, icon 20, text 80, drawable padding 8 and no padding
                // offset give (200 - 100) / 2 - 8 = 42 as the icon's new left edge.
                int offset = (width - drawablesLength + getRightPaddingOffset()) / 2 - getCompoundDrawablePadding();
                bounds.offsetTo(offset, bounds.top);
                drawables[0].setBounds(bounds);
            }

            if (drawables[2] != null) {
                int drawablesLength = 0;
                drawables[2].copyBounds(bounds);
                drawablesLength += bounds.width() + textWidth;

                // Mirror of the left case: the same numbers give (100 - 200) / 2 + 8 = -42, a
                // negative offset that pulls the right icon toward the text.
                int offset = (drawablesLength - width + getLeftPaddingOffset()) / 2 + getCompoundDrawablePadding();
                bounds.offsetTo(offset, bounds.top);
                drawables[2].setBounds(bounds);
            }
        }
    }
}
