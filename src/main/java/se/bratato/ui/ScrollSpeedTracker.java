/*
 * Estimates list scroll speed in items per second from successive onScroll calls. It calls
 * onNearEndChanged whenever the projected position crosses into or out of the range near the last
 * item. Each call measures a fractional last-visible position, and the change since the previous
 * call feeds an exponentially smoothed velocity. After any movement, a message is posted on the
 * main looper for 250 ms later. It feeds a zero change, so the velocity decays and the near-end
 * flag can clear once scrolling stops. A change in item count resets the velocity instead of
 * counting the jump as scrolling.
 */
package se.bratato.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;

import java.lang.ref.WeakReference;

/*
 * A base scroll listener that tracks the speed of the scrolling and triggers an event when the end
 * of the list comes near or moves away again.
 */
public class ScrollSpeedTracker implements AbsListView.OnScrollListener {

    private final float decay; // Fraction of the velocity kept after one second

    private final float threshold; // Number of seconds ahead to estimate next position

    private final int endOffset; // Number of items before the last one at which the end counts as near

    private final long IDLE_MS = 250L;

    /**
     * Runs on the main looper, the same thread onScroll is called on, so idle updates touch the
     * fields there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new ScrollHandlerCallback());

    private long lastTimeMillis;

    private float velocity = 0; // Current speed of the scrolling

    private float lastPosition = 0; // Last visible position in the list, can be fractional

    private int lastCount = -1; // How many items did the listView contain last?

    private boolean nearEnd = false;

    /**
     * Posted as the message payload; the weak reference means a pending message holds no strong
     * reference to the list.
     */
    private WeakReference<AbsListView> listRef = new WeakReference<AbsListView>(null);

    public ScrollSpeedTracker() {
        this(.1f, 1.25f, 1);
    }

    public ScrollSpeedTracker(float decay, float threshold, int endOffset) {
        this.decay = decay;
        this.threshold = threshold;
        this.endOffset = endOffset;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void updateScroll(AbsListView view) {
        final int count = view.getCount();
        // With no items the position is 0. A repeated empty state still advances time, with zero
        // change.
        if (view.getCount() == 0) {
            lastPosition = 0;

            if (lastCount != count) {
                velocity = 0;
                lastTimeMillis = SystemClock.elapsedRealtime();
            } else {
                updateScrollBy(view, 0);
            }

        } else {
            int lastVisibleIndex = view.getLastVisiblePosition();

            View child = view.getChildAt(lastVisibleIndex - view.getFirstVisiblePosition());
            if (child == null) {
                return;
            }

            // We use positions that can be fractional in case the last item is only partially visible
            float viewOffset = 1.0f - (float) (child.getBottom() - view.getHeight()) / child.getHeight();
            float viewPositionUpTo = Math.max(0f, viewOffset);

            float currentPosition = Math.min(count, lastVisibleIndex + viewPositionUpTo);
            float delta = currentPosition - lastPosition;
            lastPosition = currentPosition;

            if (lastCount != count) {
                // The list has probably been filled with new items so don't process the change
                // but instead reset the time so the scroll is recomputed.
                velocity = 0;
                lastTimeMillis = SystemClock.elapsedRealtime();
            } else {
                updateScrollBy(view, delta);
            }
        }

        // Recorded after either branch, so the next call can detect a change in item count.
        lastCount = count;
    }

    private void updateScrollBy(AbsListView view, float delta) {
        final long now = SystemClock.elapsedRealtime();
        updateVelocity(view, delta, now - lastTimeMillis);
        lastTimeMillis = now;
    }

    private void updateVelocity(AbsListView view, float delta, long elapsedTime) {
        // A zero elapsed time skips the update, which avoids dividing by zero.
        final double seconds = elapsedTime / 1000f;

        if (seconds == 0) {
            return;
        }

        // We want the decay time of a fixed number of seconds, so calculate what the decay must be
        // for the given time span
        final double decay = Math.pow(this.decay, seconds);

        // Seed with the current value so we converge live also for individual scroll events
        velocity = (float) ((delta / seconds) * (1 - decay) + velocity * decay);

        // Example: position 17.5, velocity 2 items/s and threshold 1.25 give 20. With 22 items and
        // endOffset 1 the limit is 20, so the list counts as near the end.
        final boolean aboutToHitTheEnd = (lastPosition + velocity * threshold >= view.getCount() - 1 - endOffset);

        if (nearEnd != aboutToHitTheEnd) {
            nearEnd = aboutToHitTheEnd;
            onNearEndChanged(aboutToHitTheEnd);
        }

        // Only real movement restarts the idle timer. The zero-change update that the timer
        // triggers does not reschedule itself, so the chain ends.
        if (delta != 0) {
            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(handler.obtainMessage(0, listRef), IDLE_MS);
        }
    }

    protected void onNearEndChanged(boolean nearEnd) {
        // To be overridden by subclasses.
    }

    public boolean isNearEnd() {
        return nearEnd;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view != listRef.get()) {
            // One tracker keeps a single position and count, so it is shared by every list it is
            // attached to.
            listRef = new WeakReference<AbsListView>(view);
        }

        updateScroll(view);
    }

    private class ScrollHandlerCallback implements Handler.Callback {
        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {
            AbsListView view = (msg.obj != null)
                    ? ((WeakReference<AbsListView>) msg.obj).get()
                    : null;

            if (view != null) {
                SystemClock.elapsedRealtime();
                updateScrollBy(view, 0);
            }
            return true;
        }
    }
}
