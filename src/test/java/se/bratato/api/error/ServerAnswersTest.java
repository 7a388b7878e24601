/*
 * Checks how the app reacts to what the backend answers. Stale version headers make the app fetch
 * categories, locations and memberships again. Two 503 answers show one service dialog, which its
 * OK button closes. A 404 becomes a notice with the code, and a refused connection becomes the
 * no-internet notice. HttpRequest.BASE_URL and HEADERS are static and shared, so each scenario
 * repoints BASE_URL before its requests.
 */
package se.bratato.api.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;

import com.efritin.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import se.bratato.Backend;
import se.bratato.Notices;
import se.bratato.activity.ContactSupportActivity;
import se.bratato.api.ApiWrapper;
import se.bratato.api.http.HttpRequest;
import se.bratato.category.CategoryManager;
import se.bratato.locations.LocationManager;
import se.bratato.memberships.MembershipManager;

/** What the app does with the backend's version headers, a 503, other codes and no connection. */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswersTest {
    @Rule
    public Backend backend = new Backend();

    @Before
    public void setUp() {
        // Notices stay until closed, however slowly the test runs.
        RxJavaHooks.setOnComputationScheduler(scheduler -> new TestScheduler());
    }

    @After
    public void tearDown() {
        // RxJava hooks are global, so resetting them gives later tests the normal computation
        // scheduler back.
        RxJavaHooks.reset();
    }

    private static void getShop(String id) {
        // The success action is empty. Failures go to ErrorHandler, so the app's own handling
        // shows the dialogs and notices asserted below.
        ApiWrapper.getShop(id).subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object shop) {
            }
        }, new ErrorHandler());
        Backend.settle();
    }

    @Test
    public void requiredVersionHeadersRefetchReferenceData() {
        // Both managers start empty, so data found after the request can only come from the
        // refetch it triggered.
        assertFalse(CategoryManager.INSTANCE.hasCategories());
        assertFalse(MembershipManager.INSTANCE.hasMemberships());
        for (String kind : new String[]{"Categories", "Locations", "Memberships"}) {
            HttpRequest.HEADERS.put(kind + "-Version", "stale");
        }
        getShop("s1");
        assertEquals("Cars", CategoryManager.INSTANCE.getCategory(2).getName());
        assertTrue(LocationManager.INSTANCE.isLoaded());
        assertTrue(MembershipManager.INSTANCE.hasMemberships());
        for (String kind : new String[]{"Categories", "Locations", "Memberships"}) {
            // After the request, each version header holds a new value, not "stale".
            assertNotEquals("stale", HttpRequest.HEADERS.get(kind + "-Version"));
        }
    }

    @Test
    public void a503ShowsTheServiceDialogOnceAndOtherFailuresANotice() throws IOException {
        ContactSupportActivity activity = Robolectric.buildActivity(ContactSupportActivity.class).setup().get();
        // Port 0 lets the system pick a free port. A length of -1 sends the 503 with no body.
        HttpServer unavailable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        unavailable.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();
        HttpRequest.BASE_URL = "http://127.0.0.1:" + unavailable.getAddress().getPort() + "/v1/";
        getShop("s1");
        getShop("s1");
        unavailable.stop(0);
        // Both requests fail with 503, but only one fragment is added, so the dialog is not
        // stacked.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error_503_dialog");

        // After OK is clicked, settle runs before the check, so the dialog's removal has been
        // processed.
        dialog.getDialog().findViewById(R.id.error_503_ok_button).performClick();
        Backend.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("error_503_dialog"));
        // Pointing back at the test backend, an unknown shop id gives a 404, and the notice text
        // carries that code.
        HttpRequest.BASE_URL = backend.server.baseUrl();
        getShop("no-such-shop");
        assertEquals(Arrays.asList("Something went wrong (error 404). Please try again."), Notices.take());

        // Opening and closing a socket yields a port where nothing listens. The request is then
        // refused, which the app reports as no internet connection.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        HttpRequest.BASE_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/v1/";
        getShop("s1");
        assertEquals(Arrays.asList(activity.getString(R.string.default_notification_no_internet_connection)), Notices.take());
    }
}
