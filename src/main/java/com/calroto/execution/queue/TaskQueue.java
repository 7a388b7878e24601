/*
 * Runs tasks one at a time, in the order they are submitted, on one worker thread of its own; a
 * task can also be submitted to run after a delay (a retry).
 */
package com.calroto.execution.queue;

import com.calroto.execution.tasks.RetryableTask;
import com.calroto.execution.tasks.Task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TaskQueue implements RetryableTask.Queue {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "calroto-tasks");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public void submit(Task task) {
        submit(task, 0);
    }

    @Override
    public void submit(final Task task, long delayMillis) {
        task.setState(2);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
