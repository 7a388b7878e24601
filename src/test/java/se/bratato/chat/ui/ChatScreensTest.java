/*
 * Drives chat end to end against a local ChatServer. The signed-in account's chat client
 * authenticates, and a message is sent from an ad's thread screen. A second client, acting as the
 * seller, receives and answers it. The inbox in MainActivity then shows the reply and clears the
 * unread count once the thread is opened. The chat clients run on their own threads, so every wait
 * goes through until, which polls a condition while idling the main looper. tearDown logs out and
 * stops the server so the shared AccountManager singleton starts signed out for the next test.
 */
package se.bratato.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustInstance;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.transport.core.Transport;
import com.efritin.R;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.activity.main.MainActivity;
import se.bratato.api.ApiWrapper;
import se.bratato.api.models.response.GetAd;
import se.bratato.category.CategoryManager;
import se.bratato.chat.LayerChatManager;
import se.bratato.chat.MessageTextExtractor;
import se.bratato.locations.LocationManager;
import se.bratato.server.ChatIdentity;
import se.bratato.server.chat.ChatServer;

/**
 * Chat authenticates after sign-in, refreshes its config and registers a push token that Adjust is
 * given, a thread about an ad is sent and received, the inbox lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    @Rule
    public Backend backend = new Backend();
    private ChatServer chat;

    @After
    public void tearDown() {
        AccountManager.INSTANCE.logout();
        chat.stop();
    }

    @Test
    public void messageAboutAnAdReachesTheSellerAndTheInbox() throws Exception {
        chat = ChatServer.start(0);
        // The backend's chat hook and the transport's static BASE_URL are both set before
        // createSession, since signing in is what leads the chat manager to become ready below.
        backend.server.setChatHook(chat);
        Transport.BASE_URL = chat.baseUrl();
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        until(() -> LayerChatManager.INSTANCE.isReadyForChat());
        // Adjust keeps the push token in a private field, so it is read by reflection; the wait
        // ends once the app has handed a token over, and that token must equal the one the chat
        // server issued for account a1.
        Field adjustToken = AdjustInstance.class.getDeclaredField("pushToken");
        adjustToken.setAccessible(true);
        until(() -> adjustToken.get(Adjust.getDefaultInstance()) != null);
        assertEquals(chat.pushToken("a1"), adjustToken.get(Adjust.getDefaultInstance()));
        // The config the app refreshed after sign-in is kept as a JSON string under the key config
        // in the calroto shared preferences.
        assertEquals("{\"max_wait_seconds\":30}",
                RuntimeEnvironment.getApplication().getSharedPreferences("calroto", 0).getString("config", null));
        final LayerClient seller = seller();
        // A one-element array lets the lambda store the fetched ad, since a lambda can only
        // capture effectively final locals.
        final GetAd[] ad = new GetAd[1];
        ApiWrapper.getAd("1001", 5).subscribe(got -> ad[0] = got);
        LocationManager.INSTANCE.getOrFetchLocations().subscribe();
        CategoryManager.INSTANCE.fetchCategories().subscribe();
        until(() -> ad[0] != null && LocationManager.INSTANCE.findLocation(2) != null && CategoryManager.INSTANCE.getCategory(2) != null);

        ActivityController<MessagesActivity> screen = Robolectric.buildActivity(MessagesActivity.class,
                MessagesActivity.createIntent(RuntimeEnvironment.getApplication(), ad[0].getAd())).setup();
        MessagesActivity thread = screen.get();
        ((EditText) thread.findViewById(R.id.messages_input)).setText("Is it still available?");
        thread.findViewById(R.id.messages_button_active).performClick();
        // Sending is asynchronous, so the seller's client has the message only once its single
        // conversation shows a last message.
        until(() -> seller.getConversations().size() == 1 && seller.getConversations().get(0).getLastMessage() != null);
        Conversation received = seller.getConversations().get(0);
        assertEquals("Is it still available?", MessageTextExtractor.getMessageText(received.getLastMessage()).toString());
        assertEquals("1001", received.getMetadata().get("ad_id"));
        assertEquals(1, received.getTotalUnreadMessageCount());
        received.getLastMessage().markAsRead();
        assertEquals(0, received.getTotalUnreadMessageCount());
        // The thread screen is closed before the seller replies; the reply then counts as one
        // unread message on the buyer's side.
        screen.pause().stop().destroy();

        received.send(seller.newMessage(null, seller.newMessagePart("Yes it is")));
        until(() -> LayerChatManager.INSTANCE.getTotalUnreadCount() == 1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_chat);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView inbox = (RecyclerView) main.findViewById(R.id.conversations_recycler_view);
        // The list is measured and laid out at 720 by 1280 so that it binds its rows before they
        // are looked up by id.
        inbox.measure(0, 0);
        inbox.layout(0, 0, 720, 1280);
        View row = inbox.findViewById(R.id.conversation_item_last_message);
        assertEquals("Yes it is", ((TextView) row).getText().toString());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.conversation_item_red_dot).getVisibility());

        // Clicking the row records an intent for MessagesActivity, which the test builds itself;
        // opening that thread is what brings the unread count back to zero.
        inbox.findContainingItemView(row).performClick();
        Robolectric.buildActivity(MessagesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        until(() -> LayerChatManager.INSTANCE.getTotalUnreadCount() == 0);
    }

    /** The ad's seller (account a2) on a second chat client, signed by the backend's identity secret. */
    private static LayerClient seller() throws Exception {
        final LayerClient seller = LayerClient.newInstance(RuntimeEnvironment.getApplication(), "layer:///apps/test/x",
                new LayerClient.Options());
        // Connecting triggers authenticate, which leads to a challenge; answering the nonce with
        // the token ChatIdentity signs for a2 is what makes isAuthenticated become true.
        seller.registerConnectionListener(new LayerConnectionListener() {
            public void onConnectionConnected(LayerClient client) {
                client.authenticate();
            }

            public void onConnectionDisconnected(LayerClient client) {
            }

            public void onConnectionError(LayerClient client, LayerException e) {
            }
        });
        seller.registerAuthenticationListener(new LayerAuthenticationListener() {
            public void onAuthenticated(LayerClient client, String userId) {
            }

            public void onDeauthenticated(LayerClient client) {
            }

            public void onAuthenticationChallenge(LayerClient client, String nonce) {
                client.answerAuthenticationChallenge(ChatIdentity.sign("a2", nonce));
            }

            public void onAuthenticationError(LayerClient client, LayerException e) {
            }
        });
        seller.connect();
        until(() -> seller.isAuthenticated());
        return seller;
    }

    /** Runs the main looper until the chat clients, on their own threads, reach the state. */
    private static void until(Callable<Boolean> state) throws Exception {
        // The deadline is twenty seconds. The looper is idled before each check so that callbacks
        // posted to the main thread by the chat threads run, and the 20 ms sleep gives those
        // threads time without spinning.
        long end = System.currentTimeMillis() + 20000;
        while (!state.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
        // A final idle runs callbacks posted between the last check and its success, so the caller
        // sees the UI caught up.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
