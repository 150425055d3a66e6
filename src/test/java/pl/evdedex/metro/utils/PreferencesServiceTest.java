/*
 * Checks that values written through the app's PreferencesService are read back by a new instance
 * on the same context. It also checks that the analytics tracker stops requiring the opt-in dialog
 * once an opt-in answer is stored. The system property turns the dialog requirement on for this
 * test, and it is cleared afterwards.
 */
package pl.evdedex.metro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.analytics.AnalyticsTracker;

@RunWith(RobolectricTestRunner.class)
public class PreferencesServiceTest {
    @After
    public void clearSettings() {
        System.clearProperty("metro.Analytics/ShowOptInDialog");
    }

    @Test
    public void valuesRoundTripAndTheStoredOptInEndsTheDialog() {
        System.setProperty("metro.Analytics/ShowOptInDialog", "true");
        PreferencesService preferences = ReflectionHelpers.getField(MainApplication.getApplication(), "_preferencesService");
        AnalyticsTracker tracker = ReflectionHelpers.getField(MainApplication.getApplication(), "_analyticsTracker");
        // No opt-in answer is stored yet, so getBoolean by resource id returns null rather than
        // false.
        assertNull(preferences.getBoolean(R.string.PREF_USAGE_OPT_IN));
        // With the property set and no stored answer, the dialog is required.
        assertTrue(tracker.isOptInDialogRequired());

        preferences.setBoolean(R.string.PREF_USAGE_OPT_IN, false);
        preferences.setString("PreflightPublication", "metro");
        // A separate instance reads what the first instance wrote, which shows the values were
        // stored rather than only held in the first object.
        PreferencesService reread = new PreferencesService(MainApplication.getAppContext());
        assertEquals(Boolean.FALSE, reread.getBoolean(R.string.PREF_USAGE_OPT_IN));
        // The stored false wins over the default of true, and the key given as a string finds the
        // same value as the resource id.
        assertFalse(reread.getBoolean(MainApplication.getResourceString(R.string.PREF_USAGE_OPT_IN), true));
        assertEquals("metro", reread.getString("PreflightPublication"));
        // Storing any answer ends the dialog requirement, even an answer of false.
        assertFalse(tracker.isOptInDialogRequired());

        // After null is written, the other instance also reads null, so null clears the stored
        // value.
        preferences.setString("PreflightPublication", null);
        assertNull(reread.getString("PreflightPublication"));
    }
}
