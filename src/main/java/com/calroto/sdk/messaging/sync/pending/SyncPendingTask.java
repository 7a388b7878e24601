/*
 * Filters the change queue's pending changes and pushes the remainder through one ChangePusher
 * task run inside this task group. start() reads the pending list, drops changes with no target
 * and membership changes, clears the list it read, and adds a single push task for what is left.
 * It then submits every group task still in state 1, or sets state 3 and returns false when the
 * group holds no tasks. onTaskStateChanged submits any task that leaves state 1, so tasks that
 * change state after start() still get submitted.
 */
package com.calroto.sdk.messaging.sync.pending;

import com.calroto.execution.TaskGroup;
import com.calroto.execution.queue.TaskQueue;
import com.calroto.execution.tasks.Task;
import com.calroto.sdk.internal.messaging.sync.Synchronizer;
import com.calroto.sdk.internal.messaging.sync.outbound.ChangePusher;
import com.calroto.transport.core.Change;
import com.calroto.transport.core.Transport;

import java.util.ArrayList;
import java.util.List;

public class SyncPendingTask extends TaskGroup {
    private final Synchronizer.ChangeQueue queue;
    private final Transport transport;

    public SyncPendingTask(TaskQueue taskQueue, Synchronizer.ChangeQueue messageQueue, Transport transport) {
        super(taskQueue);
        this.queue = messageQueue;
        this.transport = transport;
    }

    @Override
    public boolean start() {
        List<Change> pending = queue.getPendingChanges();

        List<Change> customTypes = new ArrayList<Change>(pending.size());
        for (Change message : pending) {
            // Changes without a target are skipped before the type switch; for example, pending
            // [no target, MEMBER_ADDED, other] leaves only the third in customTypes.
            if (message.getTarget() == null) continue;
            switch (message.getType()) {
                // Membership changes are dropped
                case MEMBER_ADDED:
                case MEMBER_REMOVED:
                    break;
                default:
                    customTypes.add(message);
            }
        }

        // Nuke the old messages
        pending.clear();

        // Queue a task for the remaining changes
        if (!customTypes.isEmpty()) {
            addTasks(new Task[]{new ChangePusher(transport, this.queue, customTypes).createTask()});
        }

        boolean tasksSubmitted;
        // This checks every task in the group, not just customTypes, so submission depends on the
        // whole group.
        if (getTasks().isEmpty()) {
            // Nothing to synchronize right now
            setState(3);
            tasksSubmitted = false;
        } else {
            // Kick off the sync tasks
            for (Task task : getTasks()) {
                if (task.getState() == 1) {
                    submit(task);
                }
            }
            tasksSubmitted = true;
        }

        return tasksSubmitted;
    }

    @Override
    protected void onTaskStateChanged(Task task, int state, int priorState) {
        if (priorState == 1) {
            submit(task);
        }
    }
}
