/*
 * A unit of work that a TaskQueue runs on its worker thread. Its state is 1 while it is new, 2 once
 * it has been submitted, 3 when it has finished and 4 when it has failed; its listener hears every
 * change of state.
 */
package com.calroto.execution.tasks;

public abstract class Task {
    private int state = 1;
    private StateListener stateListener;

    public synchronized int getState() {
        return state;
    }

    public void setState(int state) {
        int priorState;
        synchronized (this) {
            priorState = this.state;
            this.state = state;
        }
        if (priorState != state && stateListener != null) {
            stateListener.onTaskStateChanged(this, state, priorState);
        }
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Does the work on the queue's worker thread and ends in state 3 or 4, or submits the task again.
     */
    public abstract void run();

    public interface StateListener {
        void onTaskStateChanged(Task task, int state, int priorState);
    }
}
