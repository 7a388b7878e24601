/*
 * The run test drives the app from its launcher the way a device start would. After each activity
 * starts, it waits for the main looper and the backend to settle. It then lays out the final
 * window at a fixed pixel size, prints it through dump and draws it into a bitmap. dump walks the
 * visible view tree depth first, and safeName labels each view with its resource name where one
 * exists.
 */
package se.bratato;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not matched by Surefire's default includes, so it runs only on request:
 *   mvn -q test -Dtest=LauncherScreen
 * Starts the backend stand-in on a free port and points the app at it, starts the manifest's LAUNCHER activity,
 * follows the activities it starts to the first one that stays, prints its view tree and writes
 * target/screenshots/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherScreen {
    @Rule
    public Backend backend = new Backend();

    @Test
    public void run() throws Exception {
        // The Robolectric application is the one the manifest declares. Its class is printed next
        // to the launcher for checking.
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        String cls = launch.getComponent().getClassName();
        System.out.println("application: " + ctx.getClass().getName() + ", launcher: " + cls);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(cls);
        // setup runs the activity through create, start and resume, so its first requests go out
        // here.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // This runs the work already posted to the main looper before waiting on the backend.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.settle();
        Intent next;
        // A screen that starts another and finishes itself, such as a splash, is followed to the
        // one it started. getNextStartedActivity consumes that intent, so each start is followed
        // once. An activity that stays ends the loop.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextClass =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Backend.settle();
        }

        View root = activity.getWindow().getDecorView();
        // The defaults match the configured qualifiers: 360 dp by 640 dp at xhdpi, at 2 pixels per
        // dp, gives 720 by 1280.
        int w = Integer.getInteger("screen.width", 720), h = Integer.getInteger("screen.height", 1280);
        // The decor view is measured and laid out at exactly w by h so that it draws at the
        // bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        dump(root, "");
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after the final activity's simple class name. The parent folder is
        // created on the first run.
        File out = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // A view that is invisible or gone is skipped with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // A view without an id has a negative id and gets no name.
        String id = v.getId() > 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    /**
     * Ids made at runtime have no resource entry, and the lookup throws in that case. The name is
     * then left blank rather than ending the dump.
     */
    private static String safeName(View v) {
        try {
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
