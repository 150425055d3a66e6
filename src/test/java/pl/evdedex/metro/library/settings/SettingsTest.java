/*
 * Opens the settings screen through the drawer's Settings row and checks the version line, the
 * usage-data opt-in and what the metro.Preview and metro.PrivacyPolicyUrl properties change. The
 * opt-in is checked in two places, the PREF_USAGE_OPT_IN key in the default shared preferences and
 * the SettingsFragment's analytics tracker, so each tap must change both. Each test starts with
 * the DAOs forgotten and ends with the server stopped and every metro. property removed.
 */
package pl.evdedex.metro.library.settings;

import static org.junit.Assert.assertEquals;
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
import pl.evdedex.metro.collectionview.drawer.DrawerTest;
import pl.evdedex.metro.stubs.server.MetroServer;

/** The settings screen: version and build, the analytics opt-in, what preview mode and settings leave out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        AppDriver.forgetDaos();
    }

    @After
    public void tearDown() {
        MetroServer.stop();
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("metro."));
    }

    private static AppDriver openSettings() throws Exception {
        AppDriver.startServer();
        AppDriver app = DrawerTest.tapRow(AppDriver.launch().waitFor("Welcome to Metro"), "Settings");
        assertEquals(SettingsActivity.class, app.current().getClass());
        return app;
    }

    private static boolean optedIn(AppDriver app) {
        // The fragment is looked up in the framework fragment manager under android.R.id.content,
        // where the settings activity must have placed it.
        return ((SettingsFragment) app.current().getFragmentManager().findFragmentById(android.R.id.content))._analyticsTracker.isOptedIn();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsTheVersionAndStoresTheAnalyticsOptIn() throws Exception {
        AppDriver app = openSettings();
        // The version appears both alone and followed by the build number in parentheses.
        assertTrue(app.screen(), app.texts().contains("2015.6.0"));
        assertTrue(app.texts().contains("2015.6.0 (7042205)"));
        // Without metro.PrivacyPolicyUrl there is no Privacy policy row.
        assertFalse(app.texts().contains("Privacy policy"));

        assertTrue(optedIn(app));
        app.tap("Share usage data");
        // Each tap toggles the opt-in; the default given to getBoolean is the opposite of the
        // expected value, so a missing key fails the check.
        assertFalse(preferences().getBoolean("PREF_USAGE_OPT_IN", true));
        assertFalse(optedIn(app));
        app.tap("Share usage data");
        assertTrue(preferences().getBoolean("PREF_USAGE_OPT_IN", false));
        assertTrue(optedIn(app));
    }

    @Test
    public void aStoredOptInIsKept() throws Exception {
        // As an earlier run left it.
        preferences().edit().putBoolean("PREF_USAGE_OPT_IN", true).commit();
        AppDriver app = openSettings();
        assertTrue(optedIn(app));
        assertTrue(preferences().getBoolean("PREF_USAGE_OPT_IN", false));
    }

    @Test
    public void previewModeHidesTheOptInAndAPrivacyPolicyUrlShowsItsRow() throws Exception {
        // Preview mode removes the opt-in row, and the privacy policy URL adds a row whose tap
        // sends an intent carrying that URL as its data.
        System.setProperty("metro.Preview", "true");
        System.setProperty("metro.PrivacyPolicyUrl", "https://example.com/privacy");
        AppDriver app = openSettings();
        assertTrue(app.screen(), app.texts().contains("Privacy policy"));
        assertFalse(app.texts().contains("Share usage data"));
        app.tap("Privacy policy");
        // Only the last entry of app.outside is read, so the tap's intent must be the most recent
        // one recorded.
        assertEquals("https://example.com/privacy", app.outside.get(app.outside.size() - 1).getDataString());
    }
}
