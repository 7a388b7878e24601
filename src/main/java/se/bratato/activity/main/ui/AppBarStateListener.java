/*
 * Turns an AppBarLayout's vertical offset into one of three states and calls onStateChanged only
 * when the state differs from the last one seen. An offset of 0 is expanded, a magnitude of at
 * least the total scroll range is collapsed, and anything between is idle. Since the field starts
 * at IDLE, a first mid-range offset is not reported.
 */
package se.bratato.activity.main.ui;

import android.support.design.widget.AppBarLayout;

public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    private State state = State.IDLE;

    @Override
    public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
        if (verticalOffset == 0) {
            // Expanded
            if (state != State.EXPANDED) {
                onStateChanged(layout, State.EXPANDED);
            }
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= layout.getTotalScrollRange()) {
            // Collapsed
            if (state != State.COLLAPSED) {
                onStateChanged(layout, State.COLLAPSED);
            }
            state = State.COLLAPSED;
        } else {
            // Idle
            if (state != State.IDLE) {
                onStateChanged(layout, State.IDLE);
            }
            state = State.IDLE;
        }
    }

    public abstract void onStateChanged(AppBarLayout layout, State state);

}
