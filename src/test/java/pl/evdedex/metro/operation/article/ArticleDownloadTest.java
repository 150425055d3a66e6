package pl.evdedex.metro.operation.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.stubs.server.MetroServer;

/** Article downloads from the start: shared resources and a manifest naming a file the server lacks. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDownloadTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @After
    public void tearDown() {
        MetroServer.stop();
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("metro."));
    }

    private static List<String> downloaded(String name) throws IOException {
        try (Stream<Path> files = Files.walk(RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath())) {
            return files.filter(path -> path.getFileName().toString().equals(name)).map(Path::toString).collect(Collectors.toList());
        }
    }

    /** The two articles that use the styles shared resource (the opened one and its neighbour) share one download of it. */
    @Test
    public void downloadsASharedResourceOnceForTwoArticles() throws Exception {
        AppDriver.startServer();
        AppDriver.launch().tap("Welcome to Metro").settle();
        assertEquals(2, downloaded("index.html").size());
        assertEquals(downloaded("styles.css").toString(), 1, downloaded("styles.css").size());
    }

    /** A file the manifest names but the server does not serve fails the download, and the article says so. */
    @Test
    public void aManifestFileTheServerLacksFailsTheArticle() throws Exception {
        Path content = AppDriver.copySampleContent(_folder.getRoot().toPath());
        // Listed in the article's manifest, but outside its folder, so the server refuses it.
        Files.createSymbolicLink(content.resolve("articles/welcome/extra.css"), content.resolve("shared/styles/styles.css"));
        System.setProperty("metro.sampleContent", content.toString());
        AppDriver.startServer();
        AppDriver app = AppDriver.launch().tap("Welcome to Metro");
        assertTrue(app.screen(), app.texts().contains("The server sent an invalid response."));
        assertTrue(downloaded("extra.css").isEmpty());
    }
}
