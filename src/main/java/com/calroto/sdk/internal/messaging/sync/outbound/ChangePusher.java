/*
 * Sends a batch of local changes to the chat service, in order, as one task. A change the service
 * refuses for good (UNRECOVERABLE) is dropped; when the service can't be reached, the changes not
 * yet sent go back to the front of the ChangeQueue for the next push.
 */
package com.calroto.sdk.internal.messaging.sync.outbound;

import com.calroto.execution.tasks.Task;
import com.calroto.sdk.internal.logging.Logger;
import com.calroto.sdk.internal.messaging.sync.Synchronizer;
import com.calroto.transport.core.Change;
import com.calroto.transport.core.ErrorKind;
import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;

import java.util.ArrayList;
import java.util.List;

public class ChangePusher {
    private static final Logger.Tag logger = Logger.tag(ChangePusher.class);

    private final Transport transport;
    private final Synchronizer.ChangeQueue changeQueue;
    private final List<Change> changes;

    public ChangePusher(Transport transport, Synchronizer.ChangeQueue changeQueue, List<Change> changes) {
        this.transport = transport;
        this.changeQueue = changeQueue;
        this.changes = changes;
    }

    public Task createTask() {
        return new Task() {
            @Override
            public void run() {
                for (int i = 0; i < changes.size(); i++) {
                    try {
                        transport.push(changes.get(i));
                    } catch (TransportException e) {
                        if (e.getErrorKind() != ErrorKind.UNRECOVERABLE) {
                            fail(i, e);
                            return;
                        }
                        Logger.error(logger, "Dropped change " + changes.get(i).getType(), e);
                    } catch (Exception e) {
                        fail(i, e);
                        return;
                    }
                }
                setState(3);
            }

            private void fail(int first, Exception e) {
                Logger.error(logger, "Could not push changes", e);
                changeQueue.retry(new ArrayList<Change>(changes.subList(first, changes.size())));
                setState(4);
            }
        };
    }
}
