package se.bratato;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import se.bratato.api.http.HttpRequest;
import se.bratato.server.BackendServer;

/**
 * Starts the backend stand-in on a free loopback port for a test, points the app at it, and lets the test wait
 * until the app's requests have been answered and handled on the main thread.
 */
public class Backend extends ExternalResource {

    public BackendServer server;

    @Override
    protected void before() {
        server = BackendServer.start(0);
        HttpRequest.BASE_URL = server.baseUrl();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Runs the main looper until, ten checks in a row, no request is in flight and nothing is left to run;
     * for at most 20 s.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            boolean idle = HttpRequest.isIdle() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
    }
}
