/*
 * Helpers for tinting a drawable resource and for converting dp to pixels.
 */
package se.bratato.ui;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import se.bratato.BratatoApplication;

public class DrawableUtils {

    public static Drawable tintDrawable(Resources res, int drawableId, int color) {
        // mutate gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = res.getDrawable(drawableId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public static float dpToPx(int dp) {
        float xdpi = BratatoApplication.appContext.getResources().getDisplayMetrics().xdpi;
        // Uses the physical horizontal dpi rather than the density bucket; 10 dp at 320 xdpi gives
        // 10*320/160 = 20 px.
        return dp * xdpi / DisplayMetrics.DENSITY_DEFAULT;
    }
}
