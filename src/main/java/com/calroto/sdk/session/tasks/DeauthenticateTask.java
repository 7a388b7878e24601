/*
 * Tears down the Transport by calling deinit as a queued task, logging the call at verbose level.
 */
package com.calroto.sdk.session.tasks;

import android.util.Log;

import com.calroto.execution.tasks.ParamTask;
import com.calroto.sdk.internal.logging.Logger;
import com.calroto.transport.core.Transport;

public class DeauthenticateTask extends ParamTask<DeauthenticateTask.DeauthenticateParams, Void> {

    Logger.Tag logger = Logger.tag(DeauthenticateTask.class);

    public DeauthenticateTask(ParamTask.Queue taskQueue, DeauthenticateParams deauthenticateParams) {
        super(taskQueue, deauthenticateParams);
    }

    @Override
    protected Void execute(DeauthenticateParams deauthenticateParams) {
        try {
            if (Logger.isLoggable(Log.VERBOSE)) Logger.verbose(logger, "Deauthenticate : Calling Transport.deinit");
            deauthenticateParams.transport.deinit();
        } catch (Exception e) {
            if (Logger.isLoggable(Log.ERROR)) Logger.error(logger, "Failed to deauthenticate", e);
        }

        return null;
    }

    public static class DeauthenticateParams {
        private final Transport transport;

        public DeauthenticateParams(Transport transport) {
            this.transport = transport;
        }
    }
}
