/*
 * Why a task failed: the task, its parameters, a message and the cause.
 */
package com.calroto.execution.tasks;

/**
 * Records a failure and does not raise it. ParamTask and RetryableTask create one when execute
 * throws or when execute itself records one, and LayerClient reads its cause and message to report
 * the failure.
 */
public class TaskFailure {
    private final Task task;
    private final Object params;
    private final String message;
    private final Throwable cause;

    public TaskFailure(Task task, Object params, String message, Throwable cause) {
        this.task = task;
        this.params = params;
        this.message = message;
        this.cause = cause;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // Shows only simple class names, never parameter values. A ConnectTask with ConnectParams
        // and message m reads "ConnectTask(ConnectParams) failed: m". Null params and a null
        // message both print as "null".
        return task.getClass().getSimpleName() + "(" + (params == null ? "null" : params.getClass().getSimpleName()) + ") failed: " + message;
    }
}
