/*
 * Checks that the category, location and membership managers each hold data after fetching from
 * the test backend, and that LocationTree.build drops a group whose items only point at location
 * ids absent from the location list. The first test subscribes to all three fetches before a
 * single Backend.settle call, so the assertions after it rely on every fetch having finished by
 * then.
 */
package se.bratato.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.bratato.Backend;
import se.bratato.api.models.response.GetLocations;
import se.bratato.json.Json;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree;
import se.bratato.memberships.MembershipManager;

/**
 * The reference data every screen rests on comes from the backend through the managers, as Splash loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceDataTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void categoriesLocationsAndMembershipsLoadFromTheBackend() {
        // The fetches start only on subscribe, and their results are ignored here; the assertions
        // read what each manager kept after its fetch.
        CategoryManager.INSTANCE.fetchCategories().subscribe();
        LocationManager.INSTANCE.getOrFetchLocations().subscribe();
        MembershipManager.INSTANCE.requestMemberships().subscribe();
        Backend.settle();

        assertTrue(CategoryManager.INSTANCE.hasCategories());
        assertFalse(CategoryManager.INSTANCE.getAllChildCategories().isEmpty());
        assertTrue(LocationManager.INSTANCE.isLoaded());
        assertNotNull(LocationManager.INSTANCE.getRoot());
        assertTrue(MembershipManager.INSTANCE.hasMemberships());
        assertFalse(MembershipManager.INSTANCE.getMemberships().isEmpty());
    }

    /** A location group whose items all name locations the list lacks is left out of the tree. */
    @Test
    public void locationGroupWithoutKnownLocationsIsLeftOut() {
        // The list holds only id 1, and the second group's single item names id 99, so only the
        // first group survives, and its first location carries the name given for id 1.
        LocationTree tree = LocationTree.build(Json.fromJson("{\"locations\": [{\"id\": 1, \"name\": \"Central City\"}],"
                + " \"groups\": [{\"items\": [{\"location\": 1}]}, {\"items\": [{\"location\": 99}]}]}", GetLocations.class));
        assertEquals(1, tree.getGroups().size());
        assertEquals("Central City", tree.getGroups().get(0).getLocations().get(0).getTitle());
    }
}
