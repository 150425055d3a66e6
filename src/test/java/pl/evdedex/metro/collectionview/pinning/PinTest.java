package pl.evdedex.metro.collectionview.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.collectionview.CollectionFragment;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.stubs.server.MetroServer;

/** A subscriber pins the archive collection for offline reading from the action bar's pin button and unpins it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1400dp") // tall enough that the home page shows all its cards, archive among them
public class PinTest {
    @After
    public void stopServer() {
        MetroServer.stop();
    }

    /** A tap on the screen where no card is (the top of the browse page) shows the action bar. */
    private static AppDriver showActionBar(AppDriver app) {
        return app.tap(app.current().getWindow().getDecorView(), 160, 10);
    }

    private static CollectionElement focus(AppDriver app) {
        return ((CollectionFragment) ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("fragment_tag"))
                .getCollectionContext().getCollectionElementInFocus();
    }

    private static Collection stored(Collection collection) throws Exception {
        return Collection.getDao().queryForId(collection.getId());
    }

    /** The archive is for subscribers: signs in as one, starts the app again and opens the archive's browse page. */
    private static AppDriver openArchiveAsSubscriber() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        app.drawer().tap("Sign in");
        app.type("User name", "reader@metro.test").type("Password", "metro-reader").tap(app.find("Sign in"));
        app = AppDriver.launch().tap("Archive");
        assertEquals("archive", focus(app).getContentElement().getName());
        return showActionBar(app);
    }

    @Test
    public void subscriberPinsTheArchiveAndUnpinsIt() throws Exception {
        AppDriver app = openArchiveAsSubscriber();
        Collection archive = (Collection) focus(app).getContentElement();
        assertTrue(archive.isPinStateSet(Collection.PinState.NONE));

        app.tap("Download for offline reading").settle(6000);
        assertTrue(stored(archive).isPinStateSet(Collection.PinState.PINNED));
        assertTrue(stored(archive).isDownloaded(Collection.DownloadPart.DOWNLOAD_INITIATED, Collection.DownloadPart.BROWSE_PAGE));
        File history = ((pl.evdedex.metro.model.Article) archive.getLeadingChunk().getElements().get(0).getContentElement()).getRoot();
        assertTrue(new File(history, "index.html").exists());

        // Tapping a pinned collection's button asks before the download is removed.
        app.tap("Download for offline reading");
        assertTrue(app.screen(), app.texts().contains("This collection is available offline. Remove the download?"));
        app.tap("Remove download").settle(2000);
        assertTrue(stored(archive).isPinStateSet(Collection.PinState.NONE));
    }

    @Test
    public void signingOutRemovesThePinsTheReaderIsNoLongerEntitledTo() throws Exception {
        AppDriver app = openArchiveAsSubscriber();
        Collection archive = (Collection) focus(app).getContentElement();
        app.tap("Download for offline reading").settle(6000);
        assertTrue(stored(archive).isPinStateSet(Collection.PinState.PINNED));
        app.drawer().tap("Sign out").settle(2000);
        assertTrue(stored(archive).isPinStateSet(Collection.PinState.NONE));
    }

    @Test
    public void readerWithoutTheSubscriptionGetsNoPinButton() throws Exception {
        AppDriver.startServer();
        AppDriver app = showActionBar(AppDriver.launch().tap("Archive"));
        assertEquals("archive", focus(app).getContentElement().getName());
        assertTrue(app.screen(), app.texts().contains("(Navigate up)")); // the action bar is shown
        assertFalse(app.screen(), app.texts().contains("(Download for offline reading)"));
    }
}
