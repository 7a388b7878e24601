package se.bratato;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Reads the app's notices (Notification) as a user does: the texts of the notices shown one after another,
 * each closed with its close button so that the next one in the queue shows.
 */
public final class Notices {

    private Notices() {
    }

    public static List<String> take() {
        WindowManager windowManager =
                (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<String> texts = new ArrayList<>();
        View shown;
        while ((shown = find(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())) != null) {
            texts.add(((TextView) shown.findViewById(R.id.notification_message)).getText().toString());
            shown.findViewById(R.id.notification_close).performClick();
            Backend.settle();
        }
        return texts;
    }

    private static View find(List<View> views) {
        for (View view : views) {
            if (view.findViewById(R.id.notification_message) != null) {
                return view;
            }
        }
        return null;
    }
}
