package se.bratato.chat;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.efritin.R;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.LayerSession;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.listeners.LayerSyncListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.LayerObject;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessageOptions;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.messaging.Metadata;
import com.calroto.sdk.messaging.PushNotificationPayload;
import com.calroto.sdk.query.Predicate;
import com.calroto.sdk.query.Query;
import com.calroto.sdk.query.RecyclerViewController;
import com.calroto.sdk.query.SortDescriptor;

import rx.Observable;
import rx.Subscription;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.analytics.AdjustTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.chat.response.Authentication;

public enum LayerChatManager {
    INSTANCE;

    private final LayerConnectionListener connectionListener = new LayerConnectionListener() {
        @Override
        public void onConnectionConnected(LayerClient layerClient) {
            // Only authenticate when a user is logged in.
            if (AccountManager.INSTANCE.isLoggedIn()) {
                layerClient.authenticate();
            }
        }

        @Override
        public void onConnectionDisconnected(LayerClient layerClient) {

        }

        @Override
        public void onConnectionError(LayerClient layerClient, LayerException e) {

        }
    };

    private final LayerAuthenticationListener authenticationListener = new LayerAuthenticationListener() {
        @Override
        public void onAuthenticated(LayerClient layerClient, String userId) {
            authStateSubject.onNext(new Pair<>(true, null));
        }

        @Override
        public void onDeauthenticated(LayerClient layerClient) {
            authStateSubject.onNext(new Pair<>(false, null));
        }

        @Override
        public void onAuthenticationChallenge(final LayerClient layerClient, String nonce) {
            ApiWrapper.authenticateChat(new se.bratato.api.models.chat.request.Authentication(nonce))
                    .subscribe(new rx.functions.Action1<Authentication>() {
                        @Override
                        public void call(Authentication authentication) {
                            layerClient.answerAuthenticationChallenge(authentication.getIdentityToken());
                        }
                    }, new ErrorHandler() {
                        @Override
                        public void call(Throwable throwable) {
                            authStateSubject.onNext(new Pair<>(false, throwable));
                            super.call(throwable);
                        }
                    });
        }

        @Override
        public void onAuthenticationError(LayerClient layerClient, LayerException e) {
            authStateSubject.onNext(new Pair<>(false, e));
        }
    };

    private final LayerChangeEventListener changeEventListener = new LayerChangeEventListener() {
        @Override
        public void onChangeEvent(LayerChangeEvent layerChangeEvent) {
            for (LayerChange change : layerChangeEvent.getChanges()) {
                changesSubject.onNext(change);
            }
        }
    };

    private final LayerSyncListener syncListener = new LayerSyncListener() {
        @Override
        public void onBeforeSync(LayerClient layerClient, LayerSyncListener.SyncType syncType) {
        }

        @Override
        public void onSyncProgress(LayerClient layerClient, LayerSyncListener.SyncType syncType, int i) {

        }

        @Override
        public void onAfterSync(LayerClient layerClient, LayerSyncListener.SyncType syncType) {
            syncStateSubject.onNext(syncType);
        }

        @Override
        public void onSyncError(LayerClient layerClient, List<LayerException> list) {
            // null signals a sync error.
            syncStateSubject.onNext(null);
        }
    };

    private LayerClient layerClient;
    public rx.subjects.PublishSubject<LayerChange> changesSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Pair<Boolean, Throwable>> authStateSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<LayerSyncListener.SyncType> syncStateSubject = rx.subjects.PublishSubject.create();

    LayerChatManager() {
        LayerClient.Options options = new LayerClient.Options();
        options.googleCloudMessagingSenderId("GCM_SENDER_ID_1"
                + "," + "GCM_SENDER_ID_2");
        options.historicSyncPolicy(LayerClient.Options.HistoricSyncPolicy.ALL_MESSAGES);
        LayerClient.setLoggingEnabled(BratatoApplication.appContext, false);

        final String appId = "LAYER_APP_ID";
        layerClient = LayerClient.newInstance(BratatoApplication.appContext, "layer:///apps/production/" + appId, options);
        // Adjust is given the push token once the chat service has it.
        layerClient.setPushTokenListener(new LayerSession.PushTokenListener() {
            @Override
            public void onTokenRegistered(LayerSession session, String token) {
                new AdjustTracker(BratatoApplication.appContext).setPushToken(token);
            }
        });
        ensureConnected();
        // Chat follows the app's session: authenticate after a login, deauthenticate after a logout.
        AccountManager.INSTANCE.sessionChanges().subscribe(new rx.functions.Action1<Pair<se.bratato.api.models.response.Session, se.bratato.api.models.response.Session>>() {
            @Override
            public void call(Pair<se.bratato.api.models.response.Session, se.bratato.api.models.response.Session> sessions) {
                if (sessions.second != null) {
                    authenticate();
                } else {
                    deauthenticate();
                }
            }
        });
    }

    private void ensureConnected() {
        if (!layerClient.isConnected()) {
            layerClient.connect();
        }
    }

    public void authenticate() {
        if (!layerClient.isConnected()) {
            ensureConnected();
            return;
        }
        if (!layerClient.isAuthenticated()) {
            layerClient.authenticate();
        }
    }

    public void deauthenticate() {
        if (layerClient.isAuthenticated()) {
            layerClient.deauthenticate();
        }
    }

    public void registerListeners() {
        layerClient.registerAuthenticationListener(authenticationListener);
        layerClient.registerConnectionListener(connectionListener);
        layerClient.registerEventListener(changeEventListener);
        layerClient.registerSyncListener(syncListener);
    }

    public void unregisterListeners() {
        layerClient.unregisterAuthenticationListener(authenticationListener);
        layerClient.unregisterConnectionListener(connectionListener);
        layerClient.unregisterEventListener(changeEventListener);
        layerClient.unregisterSyncListener(syncListener);
    }

    /**
     * Searches for a Conversation with given participants.
     * @param me
     * @param other
     * @return found Conversation or null.
     */
    public Conversation findConversation(String me, String other) {
        List<Conversation> conversations = layerClient.getConversationsWithParticipants(me, other);
        if (conversations == null || conversations.isEmpty()) {
            conversations = null;
        } else {
            if (conversations.size() > 1) {
                throw new RuntimeException("There must not be multiple Conversations with the same participants!");
            }
            conversations = conversations.subList(0, 1);
        }
        return conversations == null ? null : conversations.get(0);
    }

    public Conversation getConversation(Uri id) {
        return layerClient.getConversation(id);
    }

    public List<Conversation> getConversations() {
        Query<Conversation> query = Query.builder(Conversation.class)
                .sortDescriptor(new SortDescriptor(Conversation.Property.LAST_MESSAGE_SENT_AT, SortDescriptor.Order.DESCENDING))
                .build();
        return layerClient.executeQuery(query, Query.ResultType.OBJECTS);
    }

    public RecyclerViewController<Conversation> newConversationList(RecyclerViewController.Callback callback) {
        Query<Conversation> query = Query.builder(Conversation.class)
                .sortDescriptor(new SortDescriptor(Conversation.Property.LAST_MESSAGE_SENT_AT, SortDescriptor.Order.DESCENDING))
                .build();
        return layerClient.newRecyclerViewController(query, null, callback);
    }

    public RecyclerViewController<Message> newMessageList(Conversation conversation, RecyclerViewController.Callback callback) {
        Query<Message> query = Query.builder(Message.class)
                .predicate(new Predicate(Message.Property.CONVERSATION, Predicate.Operator.EQUAL_TO, conversation))
                .sortDescriptor(new SortDescriptor(Message.Property.RECEIVED_AT, SortDescriptor.Order.ASCENDING))
                .build();
        return layerClient.newRecyclerViewController(query, null, callback);
    }

    public void createConversation(String adId, String participant, final ConversationCallback callback) {
        conversationSubscription = ApiWrapper.createConversation(new se.bratato.api.models.chat.request.Conversation(adId))
                .finallyDo(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        conversationSubscription.unsubscribe();
                    }
                })
                .subscribe(new rx.functions.Action1<se.bratato.api.models.chat.response.Conversation>() {
                    @Override
                    public void call(se.bratato.api.models.chat.response.Conversation conversation) {
                        Conversation localConversation = layerClient.getConversation(Uri.parse(conversation.getConversationId()));
                        if (localConversation == null) {
                            changeSubscription = observeChanges()
                                    .subscribe(new rx.functions.Action1<LayerChange>() {
                                        @Override
                                        public void call(LayerChange layerChange) {
                                            if (layerChange.getObjectType() == LayerObject.Type.CONVERSATION && layerChange.getChangeType() == LayerChange.Type.INSERT) {
                                                callback.onConversationReady((Conversation) layerChange.getObject());
                                            }
                                            conversationSubscription.unsubscribe();
                                            changeSubscription.unsubscribe();
                                        }
                                    });
                        } else {
                            if (callback != null) {
                                callback.onConversationReady(localConversation);
                            }
                        }
                        conversationSubscription.unsubscribe();
                    }
                }, new ErrorHandler() {
                    @Override
                    protected void onCode(int statusCode) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
    }

    public Subscription conversationSubscription;
    public Subscription changeSubscription;

    public String getAdId(Uri conversationId) {
        return (String) layerClient.getConversation(conversationId).getMetadata().get("ad_id");
    }

    /**
     * Returns the total number of unread messages over all conversations.
     */
    public long getTotalUnreadCount() {
        long count = 0;
        List<Conversation> conversations = INSTANCE.getUnreadConversations();
        if (conversations != null && !conversations.isEmpty()) {
            for (Conversation conversation : conversations) {
                count += conversation.getTotalUnreadMessageCount();
            }
        }
        return count;
    }

    public List<Conversation> getUnreadConversations() {
        Query<Conversation> query = Query.builder(Conversation.class)
                .predicate(new Predicate(Conversation.Property.HAS_UNREAD_MESSAGES, Predicate.Operator.EQUAL_TO, true))
                .sortDescriptor(new SortDescriptor(Conversation.Property.LAST_MESSAGE_RECEIVED_AT, SortDescriptor.Order.DESCENDING))
                .build();
        return layerClient.executeQuery(query, Query.ResultType.OBJECTS);
    }

    public void waitForContent(final Uri messagePartId, final LayerClient.ContentAvailableCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                layerClient.connect();
                layerClient.waitForContent(messagePartId, TimeUnit.SECONDS.toMillis(60), callback);
            }
        });
    }

    public Message newMessage(Context context, String msg) {
        final String myName = AccountManager.INSTANCE.getProfile().getName();
        final String appName = context.getString(R.string.market);
        MessagePart part = layerClient.newMessagePart(msg);
        MessageOptions messageOptions = new MessageOptions();
        PushNotificationPayload pushNotificationPayload = new PushNotificationPayload.Builder()
                .text(myName + ": " + msg)
                .title(appName)
                .build();
        messageOptions.defaultPushNotificationPayload(pushNotificationPayload);
        return layerClient.newMessage(messageOptions, new MessagePart[] { part });
    }

    public String getOtherPartyName(Metadata metadata) {
        return StringUtils.equals((String) metadata.get("initiator_account_id"), AccountManager.INSTANCE.getAccountId())
                ? (String) metadata.get("ad_account_name")
                : (String) metadata.get("initiator_account_name");
    }

    public String getOtherPartyAccountId(Metadata metadata) {
        return StringUtils.equals((String) metadata.get("initiator_account_id"), AccountManager.INSTANCE.getAccountId())
                ? (String) metadata.get("ad_account_id")
                : (String) metadata.get("initiator_account_id");
    }

    public boolean isAuthenticated() {
        return layerClient.isAuthenticated();
    }

    public boolean isReadyForChat() {
        return layerClient.isAuthenticated() && AccountManager.INSTANCE.isLoggedIn();
    }

    public Observable<Pair<Boolean, Throwable>> observeAuthState() {
        return authStateSubject.asObservable().onBackpressureBuffer();
    }

    public Observable<LayerChange> observeChanges() {
        return changesSubject.asObservable().onBackpressureBuffer();
    }

    public Observable<LayerSyncListener.SyncType> observeSyncState() {
        return syncStateSubject.asObservable().onBackpressureBuffer();
    }

    public interface ConversationCallback {
        void onFailure();
        void onConversationReady(Conversation conversation);
    }

    public void deleteAllConversations() {
        List<Conversation> conversations = layerClient.getConversations();
        for (Conversation conversation : conversations) {
            conversation.delete(LayerClient.DeletionMode.ALL_PARTICIPANTS);
        }
        layerClient.getConversations().clear();
    }

    public void sendLogs(Activity activity) {
        LayerClient.sendLogs(layerClient, activity);
    }
}
