/*
 * A clickable text span that hands taps to a listener set after construction and draws the linked
 * text in the app's primary green color without an underline.
 */
package se.bratato.ui;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.efritin.R;

public class ClickableLinkSpan extends ClickableSpan {

    private final Context context;

    private View.OnClickListener clickListener;

    public ClickableLinkSpan(Context context) {
        this.context = context;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(View widget) {
        // The listener is optional, so a tap before setClickListener is called does nothing.
        if (clickListener != null) {
            clickListener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The color is read from the context on each redraw instead of being cached when the span
        // is created.
        int color = context.getResources().getColor(R.color.primary_green);
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
