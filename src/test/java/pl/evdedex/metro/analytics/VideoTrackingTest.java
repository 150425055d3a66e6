/*
 * Checks that a video overlay added to the sample map article reports its playback to analytics as
 * media calls carrying the overlay's id. Taps on the overlay drive play and pause, and the test
 * fires the video's completion by hand. The calls are read back from Robolectric's captured log,
 * so the expected lists depend on the exact order and wording of those log lines.
 */
package pl.evdedex.metro.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.content.overlays.CustomVideoView;
import pl.evdedex.metro.stubs.server.MetroServer;

/** Video analytics: a video overlay's playback reaches the analytics library's media calls under the overlay's id. */
@RunWith(RobolectricTestRunner.class)
public class VideoTrackingTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @After
    public void tearDown() {
        MetroServer.stop();
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("metro."));
    }

    private static List<String> mediaCalls() {
        // Keeps only messages that start with Media. and cuts each one at its first space followed
        // by an opening parenthesis. Any trailing parenthesised detail is therefore dropped, and
        // the result compares against plain call names.
        return ShadowLog.getLogsForTag("AnalyticsStandIn").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Media.")).map(msg -> msg.split(" \\(")[0]).collect(Collectors.toList());
    }

    @Test
    public void playPausePlayAndTheEndAreTrackedAsStartPauseResumeAndStop() throws Exception {
        Path content = AppDriver.copySampleContent(_folder.getRoot().toPath());
        Path article = content.resolve("articles/map/Article.xml");
        // Rewrites the copied sample's map article before the server starts, adding a video
        // overlay inside its tile by replacing the closing tile tag. The server then serves this
        // changed copy.
        Files.write(article, new String(Files.readAllBytes(article), StandardCharsets.UTF_8).replace("</tile>",
                "<overlay type=\"video\" id=\"tram-film\" x=\"72\" y=\"780\" width=\"624\" height=\"200\" description=\"The tram film\""
                        + " source=\"film.mp4\"/></tile>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("metro.sampleContent", content.toString());
        AppDriver.startServer();
        AppDriver app = AppDriver.launch().tap("City map");

        // A tap on the video also shows the bars; the next tap's down only hides them.
        app.tap("The tram film");
        assertEquals(Arrays.asList("Media.open tram-film", "Media.play tram-film at 0.0"), mediaCalls());
        // Following the note above: the second tap only hides the bars and the third pauses. The
        // fourth tap hides them again and the fifth resumes.
        app.tap("The tram film").tap("The tram film");
        app.tap("The tram film").tap("The tram film");
        CustomVideoView video = AppDriver.findIn(app.current().getWindow().getDecorView(), CustomVideoView.class);
        // The shadow's duration is set to 90500 ms and completion is fired by hand, so the
        // end-of-video path runs without real playback. For that duration the test expects the end
        // to be reported at 91.0.
        shadowOf(video).setDuration(90500);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Pause is logged as a stop and resume as a new play, both at 0.0 because no playback time
        // passes in the test. Completion adds a final stop and a close.
        assertEquals(Arrays.asList("Media.open tram-film", "Media.play tram-film at 0.0", "Media.stop tram-film at 0.0",
                "Media.play tram-film at 0.0", "Media.stop tram-film at 91.0", "Media.close tram-film"), mediaCalls());
    }
}
