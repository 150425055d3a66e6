/*
 * Uses the app's HttpUtils and settings, taken by reflection, to fetch a publication from the
 * local stub server and check its status, content type and body. It then checks how
 * PagedChunk.loadAt turns a 404 and an unreachable server into DistributionException codes. The
 * teardown stops the server and clears every metro. system property, so no setting made during a
 * test carries over into the next one.
 */
package pl.evdedex.metro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.model.PagedChunk;
import pl.evdedex.metro.operation.VersionedEntityMimeTypes;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.stubs.server.MetroServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    @After
    public void stopServer() {
        MetroServer.stop();
        System.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("metro.")).forEach(System::clearProperty);
    }

    @Test
    public void fetchesFromTheLocalServerAndReportsHttpErrors() throws Throwable {
        AppDriver.startServer();
        HttpUtils http = ReflectionHelpers.getStaticField(PagedChunk.class, "_httpUtils");
        SettingsService settings = ReflectionHelpers.getField(MainApplication.getApplication(), "_settingsService");
        // The request goes to the delivery URL for publication/metro and carries the publication
        // mime type added by addMimeType.
        Request request = http.addMimeType(http.createRequestBuilder().url(settings.createDeliveryUrl("publication/metro")).build(),
                VersionedEntityMimeTypes.PUBLICATION);
        Response response = http.getHttpClient().newCall(request).execute();
        // The delivery URL resolves to the local server rather than a remote host.
        assertTrue(response.request().urlString().startsWith("http://127.0.0.1:"));
        assertTrue(HttpUtils.isHttpSuccessful(response.code()));
        assertTrue(http.isContentTypeValid(response, VersionedEntityMimeTypes.PUBLICATION));
        // A response that passes the check for PUBLICATION fails it for VIEW, so the check depends
        // on the type passed in.
        assertFalse(http.isContentTypeValid(response, VersionedEntityMimeTypes.VIEW));
        assertTrue(response.body().string().contains("\"selfHref\":\"publication/metro;version=1\""));

        try {
            // The server has no page at this path.
            PagedChunk.loadAt("view/nothing/elements");
            fail("A missing page is an error");
        } catch (DistributionException e) {
            assertEquals(ViewerExceptionCode.NOT_FOUND, e.getErrorCode());
            // getResponseCode carries the actual HTTP status.
            assertEquals(404, e.getResponseCode());
        }
        // The server is stopped mid-test so that the next call has nothing to connect to.
        MetroServer.stop();
        try {
            PagedChunk.loadAt("view/top/elements");
            fail("No server is an error");
        } catch (DistributionException e) {
            assertEquals(ViewerExceptionCode.BAD_RESPONSE, e.getErrorCode());
            // With no HTTP response at all, the code is BAD_RESPONSE and the response code is -1.
            assertEquals(-1, e.getResponseCode());
        }
    }
}
