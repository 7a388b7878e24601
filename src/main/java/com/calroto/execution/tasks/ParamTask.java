/*
 * A task that runs execute(params) once on its queue. An exception from execute, or a TaskFailure
 * that execute records, fails the task (state 4); otherwise it finishes (state 3).
 */
package com.calroto.execution.tasks;

public abstract class ParamTask<P, R> extends Task {
    private final Queue queue;
    private final P params;
    private TaskFailure failure;

    public ParamTask(Queue queue, P params) {
        this.queue = queue;
        this.params = params;
    }

    protected abstract R execute(P params) throws Exception;

    public void submit() {
        queue.submit(this);
    }

    @Override
    public void run() {
        try {
            execute(params);
        } catch (Exception e) {
            setFailure(new TaskFailure(this, params, e.getMessage(), e));
        }
        setState(failure == null ? 3 : 4);
    }

    protected P getParams() {
        return params;
    }

    protected void setFailure(TaskFailure failure) {
        this.failure = failure;
    }

    public TaskFailure getFailure() {
        return failure;
    }

    public interface Queue {
        void submit(Task task);
    }
}
