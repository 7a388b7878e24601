/*
 * Holds one value of type T mirrored to a JSON file named by the key: the constructor reads the
 * file once, and each setValue writes the new value through to that file. getValue and setValue
 * are synchronized, while hasValue reads the volatile field directly.
 */
package se.bratato.cache;

import android.util.Log;

import se.bratato.json.JsonFile;

public class ObjectCache<T> {

    private volatile T value;
    private final String key;

    public ObjectCache(final String key, final Class<T> klass) {
        this.key = key;
        load(klass);
    }

    private void load(final Class<T> klass) {
        try {
            final JsonFile file = new JsonFile(key);
            value = file.read(klass);
        } catch (IllegalStateException ignored) {
            Log.i(ObjectCache.class.getSimpleName(), String.format("%s did not exist.", key));
        }
    }

    protected boolean hasValue() {
        return value != null;
    }

    public synchronized T getValue() {
        return value;
    }

    public synchronized void setValue(final T value) {
        this.value = value;
        new JsonFile(key).writeObject(value);
    }
}
