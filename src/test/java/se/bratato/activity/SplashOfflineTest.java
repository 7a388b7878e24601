package se.bratato.activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.bratato.Backend;

/** Its own class: the reference data the singletons keep from another test would spare Splash the requests. */
@RunWith(RobolectricTestRunner.class)
public class SplashOfflineTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void withoutBackendOpensIntroOnFirstRun() {
        backend.server.stop();
        SplashActivityTest.launch(IntroActivity.class);
    }
}
