package se.bratato.json;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.bratato.BratatoApplication;

/**
 * Reads json stored under a key in the shared preferences, where older versions kept their data.
 */
public final class JsonPreferences {

    private final SharedPreferences prefs;
    private final String key;

    public JsonPreferences(String key) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(BratatoApplication.appContext);
        this.key = key;
    }

    /**
     * Deserialize the stored value as T.
     *
     * @throws IllegalStateException if nothing is stored under the key.
     */
    public <T> T read(Class<T> clz) {
        return Json.fromJson(readText(), clz);
    }

    /**
     * Read the stored value as text.
     *
     * @throws IllegalStateException if nothing is stored under the key.
     */
    public String readText() {
        String text = prefs.getString(key, null);
        if (text == null) {
            throw new IllegalStateException(String.format("%s is not stored.", key));
        }
        return text;
    }
}
