package se.bratato.category;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.bratato.Backend;
import se.bratato.locations.LocationManager;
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
}
