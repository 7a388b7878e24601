/*
 * Cancels a push on the given Transport as a queued task, returning null once cancelPush
 * completes.
 */
package com.calroto.sdk.session.tasks;

import com.calroto.execution.tasks.ParamTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.core.Transport;

public class CancelPushTask extends ParamTask<CancelPushTask.CancelPushParams, Void> {

    public CancelPushTask(ParamTask.Queue taskQueue, CancelPushParams params) {
        super(taskQueue, params);
    }

    @Override
    protected Void execute(CancelPushParams cancelParams) {
        try {
            cancelParams.transport.cancelPush();
            return null;
        } catch (Exception e) {
            // Any exception from cancelPush is wrapped in a LayerException of type UNKNOWN,
            // keeping the original as the cause.
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not cancel push", e);
        }
    }

    public static class CancelPushParams {
        private final Transport transport;

        public CancelPushParams(Transport transport) {
            this.transport = transport;
        }
    }
}
