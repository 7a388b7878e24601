/*
 * Requests a sync on the Transport and then blocks the task's thread until the transport reports
 * no pending sync work, polling every 10 ms.
 */
package com.calroto.sdk.session.tasks;

import com.calroto.execution.tasks.ParamTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.core.Transport;

import java.util.concurrent.TimeUnit;

public class WaitForSyncTask extends ParamTask<WaitForSyncTask.WaitForSyncParams, Void> {
    public WaitForSyncTask(ParamTask.Queue taskQueue, WaitForSyncParams params) {
        super(taskQueue, params);
    }

    @Override
    protected Void execute(WaitForSyncParams params) {
        params.transport.requestSync();
        // When the count is already null, the task returns without polling.
        if (params.transport.getPendingSyncCount() == null) return null;
        try {
            // Poll until no sync work is left
            while (params.transport.getPendingSyncCount() > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt restores the flag and fails the wait.
                    Thread.currentThread().interrupt();
                    throw new LayerException(LayerException.Type.UNKNOWN, e);
                }
            }
        } catch (NullPointerException e) {
            throw new LayerException(LayerException.Type.UNKNOWN, e);
        }
        return null;
    }

    public static class WaitForSyncParams {
        private final Transport transport;

        public WaitForSyncParams(Transport transport) {
            this.transport = transport;
        }
    }
}
