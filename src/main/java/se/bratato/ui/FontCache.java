/*
 * Loads typefaces from app assets by path and keeps each one in a static map for reuse. A failed
 * load is logged and returns null without being cached, so the next call tries again.
 */
package se.bratato.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface loadTypeface(Context context, String name) {
        Typeface typeface = cache.get(name);

        if (typeface == null) {
            try {
                AssetManager mgr = context.getAssets();
                typeface = Typeface.createFromAsset(mgr, name);

            } catch (Exception e) {
                Logs.logError(FontCache.class, String.format("Could not load font from: %s", name), e);
                return null;
            }

            // Only loads that succeeded reach the map, so a cached value is never null.
            cache.put(name, typeface);
        }

        return typeface;
    }
}
