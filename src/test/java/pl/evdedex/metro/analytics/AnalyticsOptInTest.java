/*
 * Launches the whole app against the stub server, with configuration passed as system properties
 * under the metro. prefix. It checks when the analytics opt-in prompt appears and what answer, if
 * any, is left in the default shared preferences.
 */
package pl.evdedex.metro.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.stubs.server.MetroServer;

/** The analytics opt-in prompt at the start: asked once when the configuration wants it, never in preview mode. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOptInTest {
    private static final String TITLE = "Help improve this app";

    @Before
    public void setUp() throws Exception {
        // The property is set before the server starts and the app launches, so the first launch
        // already sees the prompt enabled. The second test clears it itself.
        System.setProperty("metro.Analytics/ShowOptInDialog", "true");
        AppDriver.startServer();
    }

    @After
    public void tearDown() {
        MetroServer.stop();
        // Removing every metro. key through the properties' key set keeps one test's configuration
        // out of the next test.
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("metro."));
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void thePromptAsksOnceAndStoresTheAnswer() throws Exception {
        AppDriver app = AppDriver.launch().waitFor("Welcome to Metro");
        assertTrue(app.screen(), app.texts().contains(TITLE));
        app.tap("No, thanks");
        assertFalse(app.screen(), app.texts().contains(TITLE));
        // The default passed here is true, so reading false proves the refusal was actually
        // written.
        assertFalse(preferences().getBoolean("PREF_USAGE_OPT_IN", true));

        // Answered: the next start doesn't ask again.
        app = AppDriver.launch().waitFor("Welcome to Metro");
        // The relaunch reads the stored answer, so the title must not appear again.
        assertFalse(app.screen(), app.texts().contains(TITLE));
    }

    @Test
    public void previewModeAndAnUnsetConfigurationDontAsk() throws Exception {
        System.setProperty("metro.Preview", "true");
        AppDriver app = AppDriver.launch().waitFor("Welcome to Metro");
        assertFalse(app.screen(), app.texts().contains(TITLE));

        System.clearProperty("metro.Preview");
        System.clearProperty("metro.Analytics/ShowOptInDialog");
        app = AppDriver.launch().waitFor("Welcome to Metro");
        assertFalse(app.screen(), app.texts().contains(TITLE));
        // contains rather than getBoolean: with preview mode or an unset configuration, no answer
        // may be written at all.
        assertFalse(preferences().contains("PREF_USAGE_OPT_IN"));
    }
}
