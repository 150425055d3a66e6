/*
 * Opens content that the app has not loaded through a normal start. Sideloaded article folders are
 * passed to CollectionActivity by an intent extra, and a navto link names an article outside every
 * loaded collection. The article helper writes a minimal fixed-layout Article.xml with one
 * described image, and the tests find that description among the screen texts. After each step the
 * tests read the focused element and the scroll position from the shown CollectionFragment.
 */
package pl.evdedex.metro.collectionview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.CollectionFragment;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.stubs.server.MetroServer;

/** Opening what is not loaded yet: sideloaded article folders and navto links to entities by name. */
@RunWith(RobolectricTestRunner.class)
public class LoadAtTest {
    @After
    public void stopServer() {
        MetroServer.stop();
    }

    private static CollectionContext context(AppDriver app) {
        return ((CollectionFragment) ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("fragment_tag")).getCollectionContext();
    }

    /** A fixed-layout article folder (Article.xml grammar of articlemodel/parser) with one described picture. */
    private static File article(File dir, String description) throws Exception {
        dir.mkdirs();
        // A single horizontal tile of 768 by 1024 holds one image overlay, whose description is
        // the text the tests later look for.
        Files.write(new File(dir, "Article.xml").toPath(), ("<article layout=\"horizontal\"><tile width=\"768\" height=\"1024\">"
                + "<overlay type=\"image\" id=\"p\" x=\"0\" y=\"0\" width=\"300\" height=\"200\" description=\"" + description + "\">"
                + "<asset source=\"photo.png\"/></overlay></tile></article>").getBytes());
        // Files.copy without options fails if photo.png already exists, so every call needs a
        // fresh folder.
        Files.copy(Paths.get("stubs/sample-content/articles/map/images/photo.png"), new File(dir, "photo.png").toPath());
        return dir;
    }

    private static AppDriver sideload(File dir) {
        // The folder path goes in the sideload_dir extra of an intent to CollectionActivity.
        // Settling for 4000 ms lets the folder be read and shown before the checks run.
        return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class).putExtra("sideload_dir", dir.getPath())).settle(4000);
    }

    @Test
    public void sideloadedFolderOpensAsAnArticle() throws Exception {
        AppDriver.startServer();
        AppDriver app = sideload(article(Files.createTempDirectory("sideload").toFile(), "Old town"));
        // The overlay's description appears in parentheses among the driver's texts, which shows
        // that the picture is on screen.
        assertTrue(app.screen(), app.texts().contains("(Old town)"));
        // The sideloaded publication's entity id is urn: followed by its own name.
        assertEquals("urn:" + MainApplication.getPublication().getCurrent().getName(), MainApplication.getPublication().getCurrent().getEntityId());
    }

    @Test
    public void sideloadedFolderOfArticleFoldersOpensThemInNameOrder() throws Exception {
        AppDriver.startServer();
        File dir = Files.createTempDirectory("sideload").toFile();
        // b-harbour is created before a-old-town, so the expected order can only come from sorting
        // by name, not from creation order.
        article(new File(dir, "b-harbour"), "Harbour");
        article(new File(dir, "a-old-town"), "Old town");
        AppDriver app = sideload(dir);
        List<String> names = new ArrayList<>();
        for (CollectionElement element : context(app).getScrollPositionManager().getScrollPosition().getViewableElements())
            names.add(new File(((pl.evdedex.metro.model.Article) element.getContentElement()).getRoot().getPath()).getName());
        assertEquals(List.of("a-old-town", "b-harbour"), names);
        // The first folder in name order, holding Old town, is the one shown.
        assertTrue(app.screen(), app.texts().contains("(Old town)"));
    }

    @Test
    public void navtoLinkOpensAnArticleThatIsNotLoaded() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        // What a tapped link in an article or overlay calls: history is in no loaded collection.
        context(app).getNavigationController().handleNavToUri(Uri.parse("navto://article/history"));
        // The 6000 ms settle gives the article time to be fetched and opened. The activity class
        // and the focus then show that it opened as a collection page in the same kind of
        // activity.
        app.settle(6000);
        assertEquals(CollectionActivity.class, app.current().getClass());
        assertEquals("history", context(app).getCollectionElementInFocus().getContentElement().getName());
    }
}
