/*
 * A group of tasks run on a TaskQueue. start() decides which of them to submit; submit() hands each
 * task to the queue once, however often it is called. The group hears its tasks' changes of state
 * through onTaskStateChanged and is finished (state 3) once every task has finished or failed.
 */
package com.calroto.execution;

import com.calroto.execution.queue.TaskQueue;
import com.calroto.execution.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TaskGroup {
    private final TaskQueue taskQueue;
    private final List<Task> tasks = new ArrayList<Task>();
    private final Set<Task> submitted = new HashSet<Task>();
    private int state = 1;

    private final Task.StateListener stateListener = new Task.StateListener() {
        @Override
        public void onTaskStateChanged(Task task, int state, int priorState) {
            TaskGroup.this.onTaskStateChanged(task, state, priorState);
            for (Task each : tasks) {
                if (each.getState() < 3) {
                    return;
                }
            }
            TaskGroup.this.setState(3);
        }
    };

    public TaskGroup(TaskQueue taskQueue) {
        this.taskQueue = taskQueue;
    }

    /**
     * Submits the group's work.
     *
     * @return whether any task was submitted
     */
    public abstract boolean start();

    public void addTasks(Task[] newTasks) {
        for (Task task : newTasks) {
            task.setStateListener(stateListener);
            tasks.add(task);
        }
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    public synchronized void submit(Task task) {
        if (submitted.add(task)) {
            setState(2);
            taskQueue.submit(task);
        }
    }

    protected void onTaskStateChanged(Task task, int state, int priorState) {
    }
}
