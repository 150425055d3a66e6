package pl.evdedex.metro.glide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.R;
import pl.evdedex.metro.stubs.server.MetroServer;

/** The image pipeline: the cards' thumbnails load from the server through Glide and DpsGlideModule's loaders into its disk cache. */
@RunWith(RobolectricTestRunner.class)
public class ImagePipelineTest {
    @After
    public void tearDown() {
        MetroServer.stop();
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("metro."));
    }

    private static void thumbnails(View view, List<ImageView> found) {
        if (view.getId() == R.id.thumbnail_view && view.isShown())
            found.add((ImageView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                thumbnails(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void cardThumbnailsLoadFromTheServerIntoTheDiskCache() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch().waitFor("Welcome to Metro").settle();
        List<ImageView> shown = new ArrayList<>();
        thumbnails(app.current().getWindow().getDecorView(), shown);
        assertFalse(app.screen(), shown.isEmpty());
        for (ImageView thumbnail : shown)
            assertNotNull("a shown card without its thumbnail", thumbnail.getDrawable());

        // Glide and its disk cache are made once per process (Robolectric keeps them from test to test): ask the cache for its folder.
        String[] cached = ReflectionHelpers.<File>getField(DpsDiskLruCacheWrapper.get(), "directory").list();
        assertTrue("nothing in the disk cache", cached != null && cached.length > 1);
    }
}
