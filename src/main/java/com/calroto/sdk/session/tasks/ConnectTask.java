/*
 * Connects the Transport as a retryable task, sorting failures by error kind the same way
 * AuthenticateTask does, but logging each failure it rethrows. A missing error kind, a retryable
 * kind other than a challenge, or an unlisted kind is logged at verbose level and rethrown as the
 * same TransportException. A challenge ends the call normally. An unrecoverable error records a
 * TaskFailure, stops retries and also returns normally.
 */
package com.calroto.sdk.session.tasks;

import com.calroto.execution.backpressure.BackPressureListener;
import com.calroto.execution.tasks.RetryableTask;
import com.calroto.execution.tasks.TaskFailure;
import com.calroto.sdk.internal.logging.Logger;
import com.calroto.transport.core.ErrorKind;
import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;

import java.io.IOException;

import org.json.JSONException;

public class ConnectTask extends RetryableTask<ConnectTask.ConnectParams, Void> {
    private static final Logger.Tag logger = Logger.tag(ConnectTask.class);

    public ConnectTask(BackPressureListener backPressureListener, RetryableTask.Queue taskQueue, ConnectParams params) {
        super(backPressureListener, taskQueue, params);
    }

    @Override
    protected Void execute(ConnectParams params) throws TransportException, IOException, JSONException {
        try {
            params.transport.connect();
        } catch (TransportException ex) {
            ErrorKind cer = ex.getErrorKind();
            if (cer == null) {
                if (Logger.isLoggable(2)) Logger.verbose(logger, "Failed to connect: " + ex.getMessage());
                throw ex;
            }
            switch (cer) {
                case RETRYABLE_CHALLENGE:
                    break;
                case RETRYABLE_RECERTIFIABLE:
                case RETRYABLE_RIGHT_NOW:
                case RETRYABLE_LATER:
                    if (Logger.isLoggable(2)) Logger.verbose(logger, "Failed to connect: " + ex.getMessage());
                    throw ex;
                // The failure is recorded instead of thrown, so execute still reaches the final
                // return null.
                case UNRECOVERABLE:
                    setFailure(new TaskFailure(this, params, "Could not connect", ex));
                    setRetryable(false);
                    break;
                default:
                    if (Logger.isLoggable(2)) Logger.verbose(logger, "Failed to connect: " + ex.getMessage());
                    throw ex;
            }
        } catch (Exception e) {
            if (Logger.isLoggable(2)) Logger.verbose(logger, "Failed to connect: " + e.getMessage());
            throw e;
        }

        return null;
    }

    public static class ConnectParams {
        private final Transport transport;

        public ConnectParams(Transport transport) {
            this.transport = transport;
        }
    }
}
