/*
 * The chat SDK's client, one per app. It connects to the chat service, authenticates the user by
 * answering the service's nonce challenge with an identity token from the app's backend, keeps the
 * user's conversations and messages in memory (the whole history is synced after each
 * authentication, then kept current by polling) and tells the registered listeners, on the main
 * thread, about the connection, the authentication, the sync and every change. Its work runs as
 * tasks on one TaskQueue. On connecting it refreshes the chat service's config, and after each
 * authentication it registers a push token for the sender ids of its options.
 */
package com.calroto.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.calroto.execution.backpressure.BackPressureListener;
import com.calroto.execution.queue.TaskQueue;
import com.calroto.execution.tasks.ParamTask;
import com.calroto.execution.tasks.Task;
import com.calroto.execution.tasks.TaskFailure;
import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.LayerSession;
import com.calroto.sdk.internal.logging.Logger;
import com.calroto.sdk.internal.messaging.sync.Synchronizer;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.listeners.LayerSyncListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessageOptions;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.query.Query;
import com.calroto.sdk.query.RecyclerViewController;
import com.calroto.sdk.session.tasks.AuthenticateTask;
import com.calroto.sdk.session.tasks.BeginPushTask;
import com.calroto.sdk.session.tasks.CancelPushTask;
import com.calroto.sdk.session.tasks.ChallengeAnswerTask;
import com.calroto.sdk.session.tasks.ConnectTask;
import com.calroto.sdk.session.tasks.DeauthenticateTask;
import com.calroto.sdk.session.tasks.FetchConfigTask;
import com.calroto.sdk.session.tasks.RegisterGcmTokenTask;
import com.calroto.sdk.session.tasks.WaitForSyncTask;
import com.calroto.transport.auth.Authentication;
import com.calroto.transport.config.ConfigClient;
import com.calroto.transport.core.Transport;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * Doubles as the BackPressureListener of its retrying tasks and as the LayerSession handed to the
 * config and push-token tasks, so retries and token registration report back to the same client.
 */
public class LayerClient implements BackPressureListener, LayerSession {
    private static final Logger.Tag logger = Logger.tag(LayerClient.class);

    private final Context context;
    /**
     * Bound to the main looper. Every onFinished runnable, listener call and dispatch is posted
     * here, so listeners and the connect and authenticate outcomes run on the main thread, one
     * after another.
     */
    private final Handler handler;
    private final Options options;
    /**
     * One worker thread, so tasks run one at a time in submission order. For example,
     * CancelPushTask runs before DeauthenticateTask, and BeginPushTask runs before
     * WaitForSyncTask. A task resubmitted with a delay falls behind later submissions.
     */
    private final TaskQueue taskQueue = new TaskQueue();
    private final Transport transport;
    private final Synchronizer synchronizer;
    private final ConfigClient configClient;
    /**
     * Volatile because the app sets it while the config and push-token tasks read it on the worker
     * thread through getPushTokenListener.
     */
    private volatile PushTokenListener pushTokenListener;
    private final CopyOnWriteArrayList<LayerAuthenticationListener> authenticationListeners = new CopyOnWriteArrayList<LayerAuthenticationListener>();
    private final CopyOnWriteArrayList<LayerConnectionListener> connectionListeners = new CopyOnWriteArrayList<LayerConnectionListener>();
    private final CopyOnWriteArrayList<LayerChangeEventListener> eventListeners = new CopyOnWriteArrayList<LayerChangeEventListener>();
    private final CopyOnWriteArrayList<LayerSyncListener> syncListeners = new CopyOnWriteArrayList<LayerSyncListener>();
    /**
     * Weakly keyed, so a controller the app no longer references drops out of the set and is no
     * longer refreshed.
     */
    private final Set<RecyclerViewController<?>> controllers =
            Collections.newSetFromMap(new WeakHashMap<RecyclerViewController<?>, Boolean>());
    /**
     * These flags are written in runnables posted to the main thread, and Synchronizer.pushPending
     * reads authenticated. Volatile makes a write visible to any thread that reads afterwards.
     */
    private volatile boolean connecting;
    private volatile boolean connected;
    private volatile boolean authenticated;

    private LayerClient(Context context, String appId, Options options) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.options = options;
        // Each batch of service events goes to the synchronizer, which posts it to the main thread
        // before applying it.
        this.transport = new Transport(appId, new Transport.Listener() {
            @Override
            public void onEvents(JSONArray events) {
                synchronizer.onEvents(events);
            }
        });
        // The synchronizer calls back into this client for isAuthenticated and dispatch. It uses
        // the same queue and transport for the changes it sends.
        this.synchronizer = new Synchronizer(this, handler, taskQueue, transport);
        this.configClient = new ConfigClient(context, transport);
    }

    /**
     * @param appId the app's id with the chat service, e.g. "layer:///apps/production/..."
     */
    public static LayerClient newInstance(Context context, String appId, Options options) {
        // No instance is shared. Each call builds a separate client with its own TaskQueue and
        // worker thread.
        return new LayerClient(context, appId, options);
    }

    public static void setLoggingEnabled(Context context, boolean enabled) {
        Logger.setEnabled(enabled);
    }

    /**
     * Lets the user send the SDK's latest log lines with an app of their choice.
     */
    public static void sendLogs(LayerClient layerClient, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Up to the 500 latest lines that Logger keeps, one per line. The chooser then lets the
        // user pick the app that sends them.
        intent.putExtra(Intent.EXTRA_TEXT, Logger.getLines());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        // A call while a connect is pending or after it has succeeded does nothing. connecting is
        // set before the task is submitted and is reset either on success below or in report when
        // the ConnectTask has failed.
        if (connected || connecting) {
            return;
        }
        connecting = true;
        submit(new ConnectTask(this, taskQueue, new ConnectTask.ConnectParams(transport)), new Runnable() {
            @Override
            public void run() {
                // Both flags change before the listeners are told, so a listener that calls
                // isConnected or connect sees the connected state.
                connecting = false;
                connected = true;
                // The config refresh receives no onFinished runnable, and report handles no
                // FetchConfigTask. Its failure is therefore only logged.
                submit(new FetchConfigTask(taskQueue, new FetchConfigTask.FetchConfigParams(configClient, null, LayerClient.this)), null);
                for (LayerConnectionListener listener : connectionListeners) {
                    listener.onConnectionConnected(LayerClient.this);
                }
            }
        });
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Opens a session, or poses the chat service's challenge to the authentication listeners.
     */
    public void authenticate() {
        submit(new AuthenticateTask(this, taskQueue, new AuthenticateTask.AuthenticateParams(transport)), new Runnable() {
            @Override
            public void run() {
                // After AuthenticateTask finishes, the transport's Authentication decides the
                // outcome. A session token means the user is already signed in. A challenge goes
                // to the listeners, who reply through answerAuthenticationChallenge. With neither,
                // no listener is told.
                Authentication authentication = transport.getAuthentication();
                if (authentication.getSessionToken() != null) {
                    // Calling authenticate again while authenticated does not restart the session,
                    // so the history is not cleared and synced a second time.
                    if (!authenticated) {
                        startSession();
                    }
                } else if (authentication.getChallenge() != null) {
                    for (LayerAuthenticationListener listener : authenticationListeners) {
                        listener.onAuthenticationChallenge(LayerClient.this, authentication.getChallenge());
                    }
                }
            }
        });
    }

    public void answerAuthenticationChallenge(String identityToken) {
        // The answer is built from the transport's current Authentication, so this call is useful
        // only after a challenge has reached the listeners.
        submit(new ChallengeAnswerTask(taskQueue,
                new ChallengeAnswerTask.ChallengeParams(transport.getAuthentication(), identityToken)), new Runnable() {
            @Override
            public void run() {
                if (!authenticated) {
                    startSession();
                }
            }
        });
    }

    /**
     * Runs on the main thread, from a posted onFinished runnable. Its steps are ordered: set the
     * flag, drop the previous session's data, tell the listeners, then queue the push, token and
     * sync tasks in that order on the single queue.
     */
    private void startSession() {
        // Set first, so the changes that Synchronizer queues from here on pass its isAuthenticated
        // check and are sent.
        authenticated = true;
        // Empties the maps and the pending changes and posts a refresh of the open controllers.
        // The change list is empty, so the event listeners are not called.
        synchronizer.clear();
        for (LayerAuthenticationListener listener : authenticationListeners) {
            listener.onAuthenticated(this, transport.getAuthentication().getUserId());
        }
        for (LayerSyncListener listener : syncListeners) {
            listener.onBeforeSync(this, LayerSyncListener.SyncType.HISTORIC);
        }
        submit(new BeginPushTask(taskQueue, new BeginPushTask.BeginPushParams(transport)), null);
        if (options.googleCloudMessagingSenderId != null) {
            // The push token is asked for on the task queue: registration blocks.
            submit(new ParamTask<String, Void>(taskQueue, options.googleCloudMessagingSenderId) {
                @Override
                protected Void execute(String senderIds) throws Exception {
                    // A comma-separated option such as "1,2" becomes the two sender ids "1" and
                    // "2".
                    String token = GoogleCloudMessaging.getInstance(context).register(senderIds.split(","));
                    // Submitted from the worker thread, so it is queued behind whatever is waiting
                    // on the queue at that moment.
                    LayerClient.this.submit(new RegisterGcmTokenTask(taskQueue,
                            new RegisterGcmTokenTask.RegisterGcmTokenParams(LayerClient.this, transport, token)), null);
                    return null;
                }
            }, null);
        }
        // This task's finish marks the end of the historic sync. Its failure reaches the sync
        // listeners as onSyncError instead.
        submit(new WaitForSyncTask(taskQueue, new WaitForSyncTask.WaitForSyncParams(transport)), new Runnable() {
            @Override
            public void run() {
                for (LayerSyncListener listener : syncListeners) {
                    listener.onAfterSync(LayerClient.this, LayerSyncListener.SyncType.HISTORIC);
                }
                // Sends the local changes made while the sync ran, such as delivery receipts
                // queued for received messages.
                synchronizer.pushPending();
            }
        });
    }

    public void deauthenticate() {
        submit(new CancelPushTask(taskQueue, new CancelPushTask.CancelPushParams(transport)), null);
        // authenticated and the local data change only after DeauthenticateTask finishes. If it
        // fails, report handles none of its kind, so the client stays authenticated and the
        // failure is only logged.
        submit(new DeauthenticateTask(taskQueue, new DeauthenticateTask.DeauthenticateParams(transport)), new Runnable() {
            @Override
            public void run() {
                authenticated = false;
                synchronizer.clear();
                for (LayerAuthenticationListener listener : authenticationListeners) {
                    listener.onDeauthenticated(LayerClient.this);
                }
            }
        });
    }

    /**
     * No setting of the config changes what the client does, so there is nothing to reload.
     */
    @Override
    public void reloadConfig() {
    }

    @Override
    public PushTokenListener getPushTokenListener() {
        return pushTokenListener;
    }

    public void setPushTokenListener(PushTokenListener listener) {
        this.pushTokenListener = listener;
    }

    public void registerAuthenticationListener(LayerAuthenticationListener listener) {
        // Registering the same listener twice is a no-op, so each listener hears an event once.
        // The lists are copy-on-write, so a listener may unregister itself during a callback.
        authenticationListeners.addIfAbsent(listener);
    }

    public void unregisterAuthenticationListener(LayerAuthenticationListener listener) {
        authenticationListeners.remove(listener);
    }

    public void registerConnectionListener(LayerConnectionListener listener) {
        connectionListeners.addIfAbsent(listener);
    }

    public void unregisterConnectionListener(LayerConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void registerEventListener(LayerChangeEventListener listener) {
        eventListeners.addIfAbsent(listener);
    }

    public void unregisterEventListener(LayerChangeEventListener listener) {
        eventListeners.remove(listener);
    }

    public void registerSyncListener(LayerSyncListener listener) {
        syncListeners.addIfAbsent(listener);
    }

    public void unregisterSyncListener(LayerSyncListener listener) {
        syncListeners.remove(listener);
    }

    /**
     * @return the conversations that all the given users take part in
     */
    public List<Conversation> getConversationsWithParticipants(String... participants) {
        List<Conversation> result = new ArrayList<Conversation>();
        for (Conversation conversation : synchronizer.getConversations()) {
            // A conversation matches when its participants include every given id. For example,
            // (a, b) matches [a, b, c] but not [a, c]. With no ids given, every conversation
            // matches.
            if (conversation.getParticipants().containsAll(Arrays.asList(participants))) {
                result.add(conversation);
            }
        }
        return result;
    }

    public Conversation getConversation(Uri id) {
        return synchronizer.getConversation(id);
    }

    public List<Conversation> getConversations() {
        // A copy, so the caller can change the list without touching the synchronizer's map.
        return new ArrayList<Conversation>(synchronizer.getConversations());
    }

    public <T> List<T> executeQuery(Query<T> query, Query.ResultType resultType) {
        // Message queries run over all messages. A query for any other class runs over the
        // conversations.
        Collection<?> candidates = query.getQueryClass() == Message.class
                ? synchronizer.getMessages() : synchronizer.getConversations();
        return query.evaluate(candidates);
    }

    /**
     * @param limit the most results the controller holds, or null for all
     */
    public <T> RecyclerViewController<T> newRecyclerViewController(Query<T> query, Integer limit, RecyclerViewController.Callback callback) {
        RecyclerViewController<T> controller = new RecyclerViewController<T>(this, query, limit, callback);
        // Registered so that dispatch refreshes the controller after each change, for as long as
        // the app holds it.
        controllers.add(controller);
        return controller;
    }

    /**
     * Message parts come whole with their message, so there is never content to wait for.
     */
    public void waitForContent(Uri messagePartId, long timeoutMillis, ContentAvailableCallback callback) {
    }

    public MessagePart newMessagePart(String text) {
        // Stored as UTF-8 bytes with the text/plain type. Synchronizer.send later encodes these
        // bytes as Base64.
        return new MessagePart("text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    public Message newMessage(MessageOptions options, MessagePart... parts) {
        return new Message(synchronizer, Uri.parse("layer:///messages/" + UUID.randomUUID()),
                transport.getAuthentication().getUserId(), Arrays.asList(parts), options);
    }

    /**
     * Tells the change listeners about changes and runs the open queries again, on the main thread.
     */
    public void dispatch(final List<LayerChange> changes) {
        // May be called from any thread. Posting keeps the listener and controller calls on the
        // main thread, in the order of the dispatch calls.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty list skips the event listeners but still refreshes the controllers,
                // which is what Synchronizer.clear relies on.
                if (!changes.isEmpty()) {
                    LayerChangeEvent event = new LayerChangeEvent(changes);
                    for (LayerChangeEventListener listener : eventListeners) {
                        listener.onChangeEvent(event);
                    }
                }
                // Iterates a snapshot, so a refresh that creates or drops controllers does not
                // change the weak set during the loop.
                for (RecyclerViewController<?> controller : new ArrayList<RecyclerViewController<?>>(controllers)) {
                    controller.refresh();
                }
            }
        });
    }

    @Override
    public void onBackPressure(Task task, Exception cause) {
        // Called on the worker thread just before the task is resubmitted with its delay. The
        // report below reaches only the listeners of the task's kind.
        Logger.error(logger, task.getClass().getSimpleName() + " will be retried", cause);
        report(task, new LayerException(LayerException.Type.UNKNOWN, cause.getMessage(), cause));
    }

    /**
     * Replaces any listener the task had. State 2, the task being queued again, is ignored. State
     * 3 posts onFinished, if there is one. State 4 logs the TaskFailure and reports it.
     */
    private void submit(final ParamTask<?, ?> task, final Runnable onFinished) {
        task.setStateListener(new Task.StateListener() {
            @Override
            public void onTaskStateChanged(Task changed, int state, int priorState) {
                if (state == 3 && onFinished != null) {
                    handler.post(onFinished);
                } else if (state == 4) {
                    TaskFailure failure = task.getFailure();
                    Logger.error(logger, failure.toString(), failure.getCause());
                    // A cause that already is a LayerException is passed on unchanged. Any other
                    // cause is wrapped as UNKNOWN, with the failure's message.
                    report(task, failure.getCause() instanceof LayerException ? (LayerException) failure.getCause()
                            : new LayerException(LayerException.Type.UNKNOWN, failure.getMessage(), failure.getCause()));
                }
            }
        });
        task.submit();
    }

    /**
     * Tells the listeners of the failed task's kind, on the main thread.
     */
    private void report(final Task task, final LayerException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Tasks of any other kind are still posted here but tell no listener.
                if (task instanceof ConnectTask) {
                    // Reset only once the ConnectTask is in state 4, checked on the main thread
                    // when this runs. A report from a retry therefore leaves connecting set, and
                    // connect() keeps ignoring calls while the retry is pending.
                    if (task.getState() == 4) {
                        connecting = false;
                    }
                    for (LayerConnectionListener listener : connectionListeners) {
                        listener.onConnectionError(LayerClient.this, e);
                    }
                } else if (task instanceof AuthenticateTask || task instanceof ChallengeAnswerTask) {
                    for (LayerAuthenticationListener listener : authenticationListeners) {
                        listener.onAuthenticationError(LayerClient.this, e);
                    }
                } else if (task instanceof WaitForSyncTask) {
                    for (LayerSyncListener listener : syncListeners) {
                        // Each report carries a single exception, wrapped in a one-element list.
                        listener.onSyncError(LayerClient.this, Collections.singletonList(e));
                    }
                }
            }
        });
    }

    /**
     * Setters return this so they chain, e.g. new Options().googleCloudMessagingSenderId("1,2").
     */
    public static class Options {
        private String googleCloudMessagingSenderId;
        private HistoricSyncPolicy historicSyncPolicy = HistoricSyncPolicy.ALL_MESSAGES;

        /**
         * @param senderId the push service's sender ids, comma separated
         */
        public Options googleCloudMessagingSenderId(String senderId) {
            // Left null, startSession registers no push token.
            this.googleCloudMessagingSenderId = senderId;
            return this;
        }

        public Options historicSyncPolicy(HistoricSyncPolicy historicSyncPolicy) {
            this.historicSyncPolicy = historicSyncPolicy;
            return this;
        }

        /**
         * How much history a sync after authentication fetches.
         */
        public enum HistoricSyncPolicy {
            ALL_MESSAGES
        }
    }

    public enum DeletionMode {
        ALL_PARTICIPANTS
    }

    public interface ContentAvailableCallback {
    }
}
