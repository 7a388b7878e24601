/*
 * Checks what starting the application sets up under Robolectric: the static instance, the API
 * base URL taken from resources, and the default headers sent with every request.
 */
package se.bratato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.bratato.api.HttpHeader;
import se.bratato.api.http.HttpRequest;

@RunWith(RobolectricTestRunner.class)
public class BratatoApplicationTest {

    @Test
    public void startPointsTheApiAtTheConfiguredBackendWithTheAppHeaders() {
        BratatoApplication app = (BratatoApplication) RuntimeEnvironment.getApplication();

        assertSame(app, BratatoApplication.instance);
        assertEquals(app.getString(com.efritin.R.string.api_base_url), HttpRequest.BASE_URL);
        // The user agent has to carry the version name and code, here 1.1.04 and 104, followed by
        // the platform part.
        assertTrue(HttpRequest.HEADERS.get(HttpHeader.USER_AGENT).contains(" 1.1.04/104 (Android "));
        assertEquals("104", HttpRequest.HEADERS.get(HttpHeader.APPLICATION_VERSION));
        assertEquals("com.efritin", HttpRequest.HEADERS.get(HttpHeader.APPLICATION_IDENTIFIER));
    }
}
