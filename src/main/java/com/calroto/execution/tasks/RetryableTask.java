/*
 * A task that runs execute(params) until it succeeds: each time execute throws, the task tells its
 * BackPressureListener and goes back on its queue after a delay that doubles from one second up to
 * a minute. Once execute turns retrying off, a throw fails the task; a TaskFailure that execute
 * records fails it too.
 */
package com.calroto.execution.tasks;

import com.calroto.execution.backpressure.BackPressureListener;

public abstract class RetryableTask<P, R> extends ParamTask<P, R> {
    private static final long FIRST_DELAY_MILLIS = 1000;
    private static final long MAX_DELAY_MILLIS = 60000;

    private final BackPressureListener backPressureListener;
    private final Queue queue;
    private boolean retryable = true;
    private long delayMillis = FIRST_DELAY_MILLIS;

    public RetryableTask(BackPressureListener backPressureListener, Queue queue, P params) {
        super(queue, params);
        this.backPressureListener = backPressureListener;
        this.queue = queue;
    }

    protected void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    @Override
    public void run() {
        try {
            execute(getParams());
        } catch (Exception e) {
            if (retryable) {
                backPressureListener.onBackPressure(this, e);
                queue.submit(this, delayMillis);
                delayMillis = Math.min(delayMillis * 2, MAX_DELAY_MILLIS);
                return;
            }
            setFailure(new TaskFailure(this, getParams(), e.getMessage(), e));
        }
        setState(getFailure() == null ? 3 : 4);
    }

    public interface Queue extends ParamTask.Queue {
        void submit(Task task, long delayMillis);
    }
}
