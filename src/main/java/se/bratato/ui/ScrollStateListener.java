/*
 * A list scroll listener that estimates, in pixels, how far the content moved between two onScroll
 * calls. It passes the result to the onScrollDelta hook, which subclasses override, and then
 * forwards the call to an optional delegate. The last seen first and last visible positions, and
 * their child tops, are stored so that each call can be compared with the one before.
 */
package se.bratato.ui;

import android.view.View;
import android.widget.AbsListView;

public class ScrollStateListener implements AbsListView.OnScrollListener {

    /**
     * A value of -1 means there has been no previous measurement, or the list had no children last
     * time.
     */
    protected int lastFirstVisible = -1;
    protected int lastFirstTop = 0;

    protected int lastLastVisible = -1;
    protected int lastLastTop = 0;

    protected void onScrollDelta(int delta) {
    }

    private AbsListView.OnScrollListener delegate;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (delegate != null) {
            delegate.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

        final int firstVisible;
        final int firstTop;
        final int lastVisible;
        final int lastTop;

        // With no children, every value is set to -1, so the next call reports a delta of 0.
        if (view.getChildCount() > 0) {
            firstVisible = view.getFirstVisiblePosition();
            lastVisible = view.getLastVisiblePosition();

            View top = view.getChildAt(0);
            View bottom = view.getChildAt(view.getChildCount() - 1);

            firstTop = top.getTop();
            lastTop = bottom.getTop();
        } else {
            firstVisible = lastVisible = -1;
            firstTop = lastTop = -1;
        }

        int delta = 0;

        if (lastFirstVisible != -1) {
            // For example, if item 5 stays first and its top moves from -20 to -50, the delta is
            // -30.
            if (lastFirstVisible == firstVisible) {
                delta = firstTop - lastFirstTop;
            } else if (lastLastVisible == lastVisible) {
                delta = lastTop - lastLastTop;
            } else if (lastLastVisible >= firstVisible && lastLastVisible <= lastVisible) {
                View view2 = view.getChildAt(lastLastVisible - firstVisible);
                // If the child is missing, its top is taken as 0.
                int lastLastTop2 = view2 == null ? 0 : view2.getTop();
                delta = lastLastTop2 - lastLastTop;
            } else if (lastFirstVisible >= firstVisible && lastFirstVisible <= lastVisible) {
                delta = view.getChildAt(lastFirstVisible - firstVisible).getTop() - lastFirstTop;
            } else if (firstVisible > lastFirstVisible) {
                delta = view.getHeight();
            } else {
                delta = -view.getHeight();
            }
        }

        // The hook is called on every scroll event, including those with a delta of 0, such as the
        // first call.
        onScrollDelta(delta);

        lastFirstVisible = firstVisible;
        lastLastVisible = lastVisible;

        lastFirstTop = firstTop;
        lastLastTop = lastTop;

        if (delegate != null) {
            delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public void setDelegate(AbsListView.OnScrollListener delegate) {
        this.delegate = delegate;
    }
}
