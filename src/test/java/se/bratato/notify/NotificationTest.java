/*
 * Drives the app's notice queue under Robolectric: three notices are queued, then the test reads
 * which one the window manager holds, closes it with its close button or lets its time run out,
 * and checks the next. Time comes from a TestScheduler installed as the computation scheduler, so
 * the six-second limit passes only when the test advances it. The hook is set before each test and
 * cleared after it.
 */
package se.bratato.notify;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** Coloured notices are queued and shown one at a time, each until closed or for six seconds. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Virtual time that moves only on advanceTimeBy, so no notice closes by itself while the test
     * reads the screen.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        // RxJavaHooks is global; without the reset, later tests would keep this test's frozen
        // clock.
        RxJavaHooks.reset();
    }

    /** The notices on screen now, as "message/colour". */
    private static String shown() {
        Context app = RuntimeEnvironment.getApplication();
        // Runs posted main-thread work first, so a notice queued or closed a moment ago is already
        // added to or removed from the window list.
        ShadowLooper.idleMainLooper();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        StringBuilder text = new StringBuilder();
        for (View view : views) {
            if (view.findViewById(R.id.notification_message) != null) {
                // Any colour other than red or yellow is reported as blue, so the blue check only
                // proves the colour is neither of the others.
                int colour = ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
                text.append(((TextView) view.findViewById(R.id.notification_message)).getText()).append('/')
                        .append(colour == app.getColor(R.color.notification_red) ? "red"
                                : colour == app.getColor(R.color.notification_yellow) ? "yellow" : "blue");
            }
        }
        return text.toString();
    }

    /** Closes the notice on screen; the next one in the queue shows. */
    private static void close() {
        Context app = RuntimeEnvironment.getApplication();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View close = view.findViewById(R.id.notification_close);
            if (close != null) {
                close.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void noticesQueueAndShowInTheirColours() {
        Context app = RuntimeEnvironment.getApplication();
        new Notification(app).setMessage("Saved failed");
        new Notification(app, NotificationColor.YELLOW).setMessage("Check your input");
        new Notification(app, NotificationColor.BLUE).setMessageRes(R.string.contact_support_notification_sending);
        // Three notices are queued but only the first is on screen, and the constructor without a
        // colour gives red.
        assertEquals("Saved failed/red", shown());
        close();
        assertEquals("Check your input/yellow", shown());
        clock.advanceTimeBy(6, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.contact_support_notification_sending) + "/blue", shown());
        close();
        assertEquals("", shown());
    }
}
