/*
 * Drives the real app to download articles, then takes its purge manager and operation factory by
 * reflection and checks which articles survive purge passes. purgePass starts a pass by adding and
 * then removing a blocker. It then waits by queuing a latch countdown on the purge manager's own
 * executor, behind the pass that was started. The test ages every article except welcome past the
 * purge age and pins the home collection to show that nothing is purged. It then clears the pin
 * and expects only welcome to remain.
 */
package pl.evdedex.metro.operation.purge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.stubs.server.MetroServer;
import pl.evdedex.metro.utils.DatabaseUtils;

/** The purge manager deletes downloaded content nobody uses that is a week old, and keeps what is pinned or recent. */
@RunWith(RobolectricTestRunner.class)
public class PurgeManagerTest {
    /**
     * The app's database is read directly to see which articles are downloaded.
     */
    private final DatabaseUtils _db = new DatabaseUtils();
    private PurgeManager _purgeManager;
    private OperationFactory _operationFactory;

    @After
    public void stopServer() {
        MetroServer.stop();
    }

    /**
     * The operation is started and then waited for, so each setup step finishes before the next
     * step begins.
     */
    private static void run(Operation<?> operation) throws Exception {
        operation.start();
        operation.waitForCompletion();
    }

    /** Runs a purge pass the way the app starts one (the last purge operation blocker goes) and waits for it. */
    private void purgePass() throws Exception {
        _purgeManager.addPurgeOperationBlocker(this);
        _purgeManager.removePurgeOperationBlocker(this);
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued on the same executor the pass uses, so await returns only after
        // that executor has reached it.
        ReflectionHelpers.<Executor>getField(_purgeManager, "_purgeExecutor").execute(done::countDown);
        done.await();
    }

    private List<String> downloaded() {
        List<String> names = new ArrayList<>();
        for (Article article : _db.getPurgeableArticles("lastAccessedTime", true))
            names.add(article.getName());
        return names;
    }

    @Test
    public void purgesOldUnusedContentAndKeepsPinnedAndRecentContent() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        // The purge manager is reached through the current screen's fragment and its controller
        // factory, so the test uses the same instance the app uses.
        Object controllerFactory = ReflectionHelpers.getField(ReflectionHelpers.getField(app.current(), "_fragment"), "_controllerFactory");
        _purgeManager = ReflectionHelpers.getField(controllerFactory, "_purgeManager");
        // Reading an article downloads it and its neighbours; back on the browse page nothing uses
        // them, and they are kept as just read.
        app.tap("City map").settle(4000).back();
        purgePass();
        List<Article> articles = _db.getPurgeableArticles("lastAccessedTime", true);
        // At least map and one neighbour must be downloaded before the rest of the test means
        // anything.
        assertTrue(downloaded().toString(), downloaded().contains("map") && downloaded().size() > 1);
        // The collection of the first purgeable article serves as home, and its operation factory
        // drives the remaining steps.
        Collection home = (Collection) _db.getCollectionElementsWithContentElement(articles.get(0)).get(0).getCollection();
        _operationFactory = ReflectionHelpers.getField(home, "_operationFactory");
        // The timestamp is one minute past the purge age; with a seven-day age, for example, it
        // falls seven days and one minute before now, so these articles count as old.
        long weekAgo = System.currentTimeMillis() - PurgeManager.PURGE_AGE_MILLIS - 60000;
        for (Article article : articles)
            if (!article.getName().equals("welcome"))
                run(_operationFactory.createUpdateAccessedTimeOperation(article, weekAgo));

        // While the collection is pinned, the next pass must keep every article, old or recent.
        run(_operationFactory.createSetCollectionPinnedOperation(home));
        List<String> before = downloaded();
        purgePass();
        assertEquals(before, downloaded());
        for (Article article : articles)
            assertTrue(article.getRoot().exists());

        // Once the pin is cleared, only welcome, which is still recent, should keep its entry and
        // its root folder.
        run(_operationFactory.createClearPinFlagsOperation(home));
        purgePass();
        assertEquals(List.of("welcome"), downloaded());
        for (Article article : articles)
            assertEquals(article.getName(), article.getName().equals("welcome"), article.getRoot().exists());
    }
}
