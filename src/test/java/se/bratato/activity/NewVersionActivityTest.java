/*
 * Checks how MainActivity reacts when the server reports the app versions set through
 * setApplicationVersions. With the first pair, Main starts NewVersionActivity without clearing the
 * task and does not start it again when the user moves on; the later button closes it. With both
 * numbers at 105, the screen is started with the task cleared and hides later, and download opens
 * the store page while the screen stays open.
 */
package se.bratato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.efritin.R;

import se.bratato.Backend;
import se.bratato.activity.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NewVersionActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void newerVersionOpensUpdateScreenForcedWhenRequired() {
        // With these versions the update is only offered; with 105 for both, further down, it
        // becomes required.
        backend.server.setApplicationVersions(100, 105);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        Backend.settle();
        // The update screen is started through the application context, so it is read from the
        // application's shadow and not from Main's.
        Intent recommended = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewVersionActivity.class.getName(), recommended.getComponent().getClassName());
        assertEquals(0, recommended.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityController<NewVersionActivity> offer = Robolectric.buildActivity(NewVersionActivity.class, recommended).setup();

        // A recommendation is offered once.
        main.findViewById(R.id.main_drawer_serp).performClick();
        Backend.settle();
        // Switching to the search tab settles the backend again, and no second start is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        offer.get().findViewById(R.id.new_version_later).performClick();
        assertTrue(offer.get().isFinishing());
        // The offer's controller is taken down so it does not stay alive into the forced case.
        offer.pause().stop().destroy();

        // A requirement clears the task and offers no way around it.
        backend.server.setApplicationVersions(105, 105);
        Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        Backend.settle();
        Intent required = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewVersionActivity.class.getName(), required.getComponent().getClassName());
        assertTrue((required.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        NewVersionActivity forced = Robolectric.buildActivity(NewVersionActivity.class, required).setup().get();
        assertEquals(View.GONE, forced.findViewById(R.id.new_version_later).getVisibility());
        forced.findViewById(R.id.new_version_download).performClick();
        assertEquals("market://details?id=com.example.marketplace",
                shadowOf(forced).getNextStartedActivity().getData().toString());
        // The forced screen stays open after it starts the store intent.
        assertFalse(forced.isFinishing());
    }
}
