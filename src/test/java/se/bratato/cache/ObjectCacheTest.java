/*
 * Checks that cached values survive a restart. A restart is simulated by building a new cache
 * object with the same name, which must read back what an earlier instance stored. A
 * VersionedCache also picks up a value and its version from the default shared preferences. After
 * that first read, it keeps both even when the preferences are cleared.
 */
package se.bratato.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.bratato.api.models.response.GetLocations;
import se.bratato.api.models.response.Session;
import se.bratato.json.Json;

/**
 * What the app stores outlives a restart: each cache is read again from its file, or, for data an
 * older version kept in the preferences, from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectCacheTest {

    @Test
    public void storedSessionIsReadAgainAfterARestartUntilItIsCleared() {
        Session session = Json.fromJson("{\"token\": \"tok-1\"}", Session.class);
        new ObjectCache<>("session", Session.class).setValue(session);

        // A fresh cache with the same name stands for the app after a restart. It reads the value
        // the first instance stored.
        ObjectCache<Session> restarted = new ObjectCache<>("session", Session.class);
        assertEquals(session, restarted.getValue());

        // Setting null clears the stored value, so a later instance finds nothing.
        restarted.setValue(null);
        assertNull(new ObjectCache<>("session", Session.class).getValue());
    }

    @Test
    public void dataAnOlderVersionKeptInThePreferencesMovesToTheFileCache() {
        String locations = "{\"locations\": [{\"id\": 11, \"name\": \"Stockholm\", \"children\": [12]}]}";
        // commit() writes synchronously, so both keys are in the preferences before the cache is
        // built. The ".version" key holds the version for the same name.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                         .putString("locations.en", locations)
                         .putString("locations.en.version", "7")
                         .commit();

        VersionedCache<GetLocations> cache = new VersionedCache<>("locations.en", GetLocations.class);
        assertEquals("Stockholm", cache.getValue().getLocations().get(0).getName());
        assertTrue(cache.matchesVersion("7"));

        // Once every preference is cleared, a new cache still returns the same value and version.
        // This means the first read copied them out of the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        VersionedCache<GetLocations> restarted = new VersionedCache<>("locations.en", GetLocations.class);
        assertEquals(cache.getValue(), restarted.getValue());
        assertTrue(restarted.matchesVersion("7"));
    }
}
