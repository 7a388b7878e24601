/*
 * Authenticates the Transport as a retryable task and sorts transport failures by their error
 * kind. The retryable kinds, an unlisted kind, or a missing kind rethrow the same
 * TransportException. A challenge ends the call normally. An unrecoverable error records a
 * TaskFailure, turns retrying off, and also returns normally.
 */
package com.calroto.sdk.session.tasks;

import com.calroto.execution.backpressure.BackPressureListener;
import com.calroto.execution.tasks.RetryableTask;
import com.calroto.execution.tasks.TaskFailure;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.core.ErrorKind;
import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;

public class AuthenticateTask extends RetryableTask<AuthenticateTask.AuthenticateParams, Void> {

    public AuthenticateTask(BackPressureListener backPressureListener, RetryableTask.Queue taskQueue, AuthenticateParams params) {
        super(backPressureListener, taskQueue, params);
    }

    @Override
    protected Void execute(AuthenticateParams params) throws TransportException {
        try {
            params.transport.authenticate();
        } catch (TransportException ex) {
            ErrorKind cer = ex.getErrorKind();
            if (cer == null) {
                throw ex;
            }
            switch (cer) {
                case RETRYABLE_CHALLENGE:
                    break;
                case RETRYABLE_RECERTIFIABLE:
                case RETRYABLE_RIGHT_NOW:
                case RETRYABLE_LATER:
                    throw ex;
                case UNRECOVERABLE:
                    setFailure(new TaskFailure(this, params, "Could not authenticate", ex));
                    setRetryable(false);
                    break;
                default:
                    throw ex;
            }
        } catch (Exception e) {
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not authenticate", e);
        }
        return null;
    }

    public static class AuthenticateParams {
        private final Transport transport;

        public AuthenticateParams(Transport transport) {
            this.transport = transport;
        }
    }
}
