/*
 * Starts a push on the given Transport as a queued task, returning null once beginPush completes.
 */
package com.calroto.sdk.session.tasks;

import com.calroto.execution.tasks.ParamTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.core.Transport;

public class BeginPushTask extends ParamTask<BeginPushTask.BeginPushParams, Void> {
    public BeginPushTask(ParamTask.Queue taskQueue, BeginPushParams params) {
        super(taskQueue, params);
    }

    @Override
    protected Void execute(BeginPushParams beginPushParams) {
        try {
            beginPushParams.transport.beginPush();
            return null;
        } catch (Exception e) {
            // Any exception from beginPush is wrapped in a LayerException of type UNKNOWN, keeping
            // the original as the cause.
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not begin push", e);
        }
    }

    public static class BeginPushParams {
        private final Transport transport;

        public BeginPushParams(Transport transport) {
            this.transport = transport;
        }
    }
}
