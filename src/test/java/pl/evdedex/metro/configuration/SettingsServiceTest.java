/*
 * Checks how SettingsService builds delivery URLs from the endpoint in the app's settings and from
 * the metro.DeliveryEndpoint system property, which overrides it. The service is read by
 * reflection from the running MainApplication. The property is cleared after the test, so later
 * tests get the settings' endpoint again.
 */
package pl.evdedex.metro.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.evdedex.metro.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {
    @After
    public void clearSettings() {
        System.clearProperty("metro.DeliveryEndpoint");
    }

    @Test
    public void deliveryUrlsComeFromTheSettingsAndItsOverride() throws IOException {
        SettingsService settings = ReflectionHelpers.getField(MainApplication.getApplication(), "_settingsService");
        // With the settings' endpoint, a path with or without a leading slash lands below
        // /delivery/ with a single separator.
        assertEquals("http://localhost:8080/delivery/publication/metro", settings.createDeliveryUrl("publication/metro"));
        assertEquals("http://localhost:8080/delivery/view/top/elements", settings.createDeliveryUrl("/view/top/elements"));
        assertNull(settings.createDeliveryUrl(null));

        System.setProperty("metro.DeliveryEndpoint", "http://127.0.0.1:9/eds/");
        // The override's trailing slash serves as the separator, and the ;version=2 parameter
        // passes through unchanged.
        assertEquals("http://127.0.0.1:9/eds/article/a;version=2", settings.createDeliveryUrl("article/a;version=2"));
        // An entity's relative href is below the entity; a rooted or absolute one is not.
        assertEquals("http://127.0.0.1:9/eds/article/a;version=2/thumbnail?width=2", settings.createDeliveryUrl("article/a;version=2", "thumbnail?width=2"));
        // A rooted href keeps the endpoint but drops the entity's path; an absolute URL comes back
        // as given.
        assertEquals("http://127.0.0.1:9/eds/images/x.png", settings.createDeliveryUrl("article/a", "/images/x.png"));
        assertEquals("https://example.com/x.png", settings.createDeliveryUrl("article/a", "https://example.com/x.png"));

        // A blank override counts as no endpoint, so the call throws IOException instead of
        // building a URL.
        System.setProperty("metro.DeliveryEndpoint", " ");
        try {
            settings.createDeliveryUrl("publication/metro");
            fail("No endpoint, no URL");
        } catch (IOException expected) {
        }
    }
}
