/*
 * Registers a GCM token through the Transport as a queued task. The boolean from registerGcmToken
 * decides the outcome: true logs success and, when the session has a push token listener, passes
 * it the session and the token; false logs an error and throws LayerException. A
 * TransportException is logged and wrapped in LayerException with the cause kept, while a
 * JSONException passes through as declared.
 */
package com.calroto.sdk.session.tasks;

import android.util.Log;

import com.calroto.execution.tasks.ParamTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.LayerSession;
import com.calroto.sdk.internal.logging.Logger;
import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;

import org.json.JSONException;

public class RegisterGcmTokenTask extends ParamTask<RegisterGcmTokenTask.RegisterGcmTokenParams, Void> {
    Logger.Tag logger = Logger.tag(RegisterGcmTokenTask.class);

    public RegisterGcmTokenTask(ParamTask.Queue taskQueue, RegisterGcmTokenParams registerGcmTokenParams) {
        super(taskQueue, registerGcmTokenParams);
    }

    @Override
    protected Void execute(RegisterGcmTokenParams registerGcmTokenParams) throws JSONException {
        try {
            boolean posted = registerGcmTokenParams.transport.registerGcmToken(registerGcmTokenParams.gcmToken);
            if (posted) {
                if (Logger.isLoggable(Log.VERBOSE))
                    Logger.verbose(logger, "Successfully registered GCM Registration id with Layer Server");
                if (registerGcmTokenParams.session.getPushTokenListener() != null)
                    registerGcmTokenParams.session.getPushTokenListener().onTokenRegistered(registerGcmTokenParams.session, registerGcmTokenParams.gcmToken);
            } else {
                if (Logger.isLoggable(Log.ERROR))
                    Logger.error(logger, "Failed posting GCM Registration id with Layer Server");
                // A false result fails the task with no cause attached, unlike the exception path
                // below.
                throw new LayerException(LayerException.Type.UNKNOWN, "Could not set GCM token");
            }
        } catch (TransportException ex) {
            if (Logger.isLoggable(Log.ERROR))
                Logger.error(logger, "Failed posting GCM Registration id with Layer Server with exception: " + ex.toString());
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not set GCM token", ex);
        }

        return null;
    }

    /**
     * Holds the token to register, the session whose push token listener is notified, and the
     * Transport that posts the token.
     */
    public static class RegisterGcmTokenParams {
        private final String gcmToken;
        private final LayerSession session;
        private final Transport transport;

        public RegisterGcmTokenParams(LayerSession session, Transport transport, String gcmToken) {
            this.session = session;
            this.transport = transport;
            this.gcmToken = gcmToken;
        }
    }
}
