/*
 * Adds a version string to the file-backed object cache, kept in a second file named key +
 * ".version". During construction, a value or version that is missing from its file is read from
 * the preferences store and written to the file, so later loads find it there. setValueWithVersion
 * writes the value and then the version while holding the instance lock.
 */
package se.bratato.cache;

import android.util.Log;

import se.bratato.json.JsonFile;
import se.bratato.json.JsonPreferences;

public final class VersionedCache<T> extends ObjectCache<T> {

    private final String versionKey;
    private volatile String version;

    public VersionedCache(final String key, final Class<T> klass) {
        super(key, klass);

        // Runs only when the file left value null; setValue then writes the value read from
        // preferences to the file.
        if (!hasValue()) {
            loadFromDisk(key, klass);
        }

        // Must be assigned before loadVersion, which reads this key.
        versionKey = key + ".version";
        loadVersion();
    }

    /**
     * If the value was not found in the file cache, load it from the old storage location
     * and save it to the file cache.
     *
     * @param key   key to read.
     * @param klass class of objects.
     */
    private void loadFromDisk(final String key, final Class<T> klass) {
        try {
            final JsonPreferences p = new JsonPreferences(key);
            final T data = p.read(klass);
            setValue(data);
        } catch (IllegalStateException e) {
            Log.e(VersionedCache.class.getSimpleName(), "failed to read cached data.", e);
        }
    }

    private void loadVersion() {
        try {
            JsonFile file = new JsonFile(versionKey);
            version = file.readText();
        } catch (IllegalStateException ignored) {
            try {
                final JsonPreferences p = new JsonPreferences(versionKey);
                // saveVersion stores the preference text in the field and writes it to the version
                // file.
                saveVersion(p.readText());
            } catch (IllegalStateException e) {
                Log.e(VersionedCache.class.getSimpleName(), "failed to read cached data.", e);
            }
        }
    }

    public boolean matchesVersion(final String otherVersion) {
        // A null stored version never matches, so a cache with no version reports a mismatch for
        // every input, null included.
        return version != null && version.equals(otherVersion);
    }

    public String getVersion() {
        return version;
    }

    public synchronized void setValueWithVersion(final T value, final String version) {
        super.setValue(value);
        saveVersion(version);
    }

    private synchronized void saveVersion(final String version) {
        this.version = version;
        new JsonFile(versionKey).writeText(version);
    }
}
