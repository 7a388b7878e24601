/*
 * Loading placeholder: rows of boxes with a highlight band sweeping across them. On every measure
 * it finds the nearest ListView or RecyclerView ancestor and inflates enough rows to cover that
 * ancestor's height. A one-shot pre-draw listener sizes the band from this view's width and starts
 * an endless slide. The listener is registered at creation and again on each configuration change,
 * so the band is resized when the width changes.
 */
package se.bratato.widget.fieldview;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.efritin.R;

public class PulsatingBoxes extends FrameLayout {

    private LinearLayout boxContainer;
    private TranslateAnimation slideAnimation;
    private View pulseView;

    public PulsatingBoxes(Context context) {
        super(context);
        initView(context);
    }

    public PulsatingBoxes(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PulsatingBoxes(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.pulsating_box, this);
        boxContainer = (LinearLayout) findViewById(R.id.pulsating_boxes_container);
        pulseView = findViewById(R.id.pulsating_boxes_pulse);
        pulseView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-registers the one-shot listener so the band width and travel distance are recomputed
        // before the next draw.
        pulseView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        fillRows(getParent());
    }

    /**
     * Walks up through the parents. The first row's height sets the count, plus one row for a
     * partly visible one. Example: a 1000 px list with 120 px rows needs 1000 / 120 + 1 = 9 rows;
     * with 1 row present, 8 are inflated. Rows are only added, never removed.
     */
    private void fillRows(ViewParent viewParent) {
        if (viewParent instanceof ListView || viewParent instanceof RecyclerView) {
            View listView = (View) viewParent;
            View box = boxContainer.getChildAt(0);
            int neededRows = listView.getMeasuredHeight() / box.getMeasuredHeight() + 1;
            int currentRows = boxContainer.getChildCount();
            for (int i = 0; i < neededRows - currentRows; i++) {
                inflate(getContext(), R.layout.pulsating_box_row, boxContainer);
            }
        } else if (viewParent != null) {
            fillRows(viewParent.getParent());
        }
    }

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Removed first so the setup runs once per registration.
            pulseView.getViewTreeObserver().removeOnPreDrawListener(this);

            int totalWidth = PulsatingBoxes.this.getMeasuredWidth();
            // Example: a 400 px wide view gives a 280 px band with a -280 left margin, so the band
            // starts fully left of the view, and the 400 + 280 = 680 px translation carries it
            // past the right edge.
            int width = (int) (totalWidth * 0.7);
            LayoutParams params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
            params.setMargins(-width, 0, 0, 0);
            pulseView.setLayoutParams(params);
            pulseView.requestLayout();
            if (slideAnimation != null) {
                slideAnimation.cancel();
            }
            slideAnimation = new TranslateAnimation(0, totalWidth + width, 0, 0);
            slideAnimation.setDuration(1200);
            slideAnimation.setStartOffset(900);
            slideAnimation.setRepeatCount(Animation.INFINITE);
            slideAnimation.setRepeatMode(Animation.RESTART);
            pulseView.startAnimation(slideAnimation);
            // Returning false cancels this frame's draw, so the new layout params take effect
            // before anything is drawn.
            return false;
        }
    };
}
