/*
 * Launches the app against the stub server and drives its top-level browse page through the
 * driver's taps, swipes, back and resume. After each step it checks which content element the
 * shown CollectionFragment focuses and how many back-stack entries exist. Tests that need a newer
 * version call MetroServer.publish and then resume or refresh, because the app only looks for
 * updates at those points. One test runs LayoutAlgorithm directly on a hand-built CardMatrix
 * instead of through the UI. Each test starts with a fresh server and launch, and tearDown clears
 * every metro. system property.
 */
package pl.evdedex.metro.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.browseview.LayoutAlgorithm;
import pl.evdedex.metro.model.Card;
import pl.evdedex.metro.model.CardMatrix;
import pl.evdedex.metro.model.CardTemplate;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.vo.CardTemplateDescriptor;
import pl.evdedex.metro.stubs.server.MetroServer;

/** The browse page of the top level, its cards, the action bar, the HUD and the update pill. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    private AppDriver _app;

    @Before
    public void start() throws Exception {
        AppDriver.startServer();
        _app = AppDriver.launch();
    }

    @After
    public void stop() {
        MetroServer.stop();
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("metro."));
    }

    private CollectionActivity activity() {
        return (CollectionActivity) _app.current();
    }

    private FragmentManager fragments() {
        return activity().getSupportFragmentManager();
    }

    /** The element the shown fragment has in focus. */
    private CollectionElement focused() {
        // The shown fragment is found by the fixed tag fragment_tag; the cast assumes a
        // CollectionFragment is what the activity currently shows.
        CollectionFragment fragment = (CollectionFragment) fragments().findFragmentByTag("fragment_tag");
        return fragment.getCollectionContext().getCollectionElementInFocus();
    }

    private String focus() {
        return focused().getContentElement().getName();
    }

    @Test
    public void startShowsTheTopLevelBrowsePageWithItsCards() {
        assertNotNull(activity().findViewById(R.id.drawer));
        assertNotNull(activity().findViewById(R.id.collectionContainer));
        assertNotNull(activity().getHudViewController());
        // home is the name of the top-level content element in the sample content, so this proves
        // the start page is the top level.
        assertEquals("home", focus());
        // The card texts come from the card templates' tokens: title, abstract and author or category.
        assertTrue(_app.screen(), _app.texts().containsAll(Arrays.asList(
                "Welcome to Metro", "The city every week", "Metro editors", "City map", "Maps")));
    }

    /** A card whose template is wider than the layout's rows is left out, and the next card is placed. */
    @Test
    public void aCardWiderThanTheRowsIsLeftOut() throws InterruptedException {
        CardTemplateDescriptor threeCells = new CardTemplateDescriptor();
        threeCells.width = 3;
        CollectionElement element = focused();
        // The new element reuses the focused element's collection and content and differs only in
        // its three-cell template.
        CollectionElement tooWide = new CollectionElement(element.getCollection(), element.getContentElement(), 0, 0, "a",
                new CardTemplate(threeCells), false);
        CardMatrix matrix = new CardMatrix(null, 2);
        // Layout runs on its own daemon thread and is joined for at most 10 s. If the algorithm
        // loops on the card it cannot place, the assertion fails instead of the test run hanging,
        // and the daemon flag lets the JVM exit anyway.
        Thread layout = new Thread(() -> LayoutAlgorithm.apply(matrix, Arrays.asList(new Card(tooWide), new Card(element)), null));
        layout.setDaemon(true);
        layout.start();
        layout.join(10000);
        assertFalse("the layout does not end", layout.isAlive());
        // Only the second card is placed: the matrix is built with 2 while the first card's
        // template asks for width 3, so that card is skipped.
        assertEquals(1, matrix.getCount());
    }

    @Test
    public void aCardOpensItsArticleOnTheBackStackAndBackReturns() {
        _app.tap("Welcome to Metro");
        // Opening an article pushes exactly one back-stack entry; Back pops it and returns focus
        // to home.
        assertEquals(1, fragments().getBackStackEntryCount());
        assertEquals("welcome", focus());
        assertFalse(_app.screen(), _app.texts().contains("The city every week"));
        _app.back();
        assertEquals(0, fragments().getBackStackEntryCount());
        assertEquals("home", focus());
        assertTrue(_app.screen(), _app.texts().contains("The city every week"));
    }

    @Test
    public void aCollectionCardOpensItsBrowsePage() {
        // The cards of the collection's next page come when the end of the page is in view.
        _app.swipe(activity().findViewById(R.id.collectionContainer), 0, -400);
        _app.tap("Archive");
        assertEquals(1, fragments().getBackStackEntryCount());
        assertEquals("archive", focus());
        assertTrue(_app.screen(), _app.texts().contains("A short history of Metro"));
    }

    @Test
    public void aBannerOpensItsWebLink() {
        _app.swipe(activity().findViewById(R.id.collectionContainer), 0, -400);
        _app.swipe(activity().findViewById(R.id.collectionContainer), 0, -400);
        // A banner's link leaves the app. The back stack stays empty, and exactly one outgoing
        // VIEW intent carrying the link is recorded.
        _app.tap("Visit metro on the web");
        assertEquals(0, fragments().getBackStackEntryCount());
        assertEquals(1, _app.outside.size());
        assertEquals(Intent.ACTION_VIEW, _app.outside.get(0).getAction());
        assertEquals("https://example.com/metro", _app.outside.get(0).getDataString());
    }

    @Test
    public void aSingleTapTogglesTheHud() {
        _app.tap("Welcome to Metro");
        View page = activity().findViewById(R.id.collectionContainer);
        // Opening the article leaves the HUD hidden, and each tap on the page then flips it.
        assertFalse(activity().getHudViewController().isVisible());
        _app.tap(page);
        assertTrue(activity().getHudViewController().isVisible());
        assertTrue(_app.screen(), _app.texts().contains("Home"));
        _app.tap(page);
        assertFalse(activity().getHudViewController().isVisible());
    }

    @Test
    public void upAndBackLeaveAnOpenedCard() {
        _app.tap("Welcome to Metro");
        _app.tap(activity().findViewById(R.id.collectionContainer));
        // A nested fragment shows Up where the top level shows the drawer toggle.
        _app.tap("Navigate up");
        assertEquals(0, fragments().getBackStackEntryCount());
        assertEquals("home", focus());
        assertTrue(_app.screen(), _app.texts().contains("(Open navigation)"));

        _app.tap("Welcome to Metro");
        // Both down and up are dispatched, as a real key press delivers them. settle then lets the
        // pop finish before the checks.
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        _app.settle();
        assertEquals(0, fragments().getBackStackEntryCount());
        assertEquals("home", focus());
    }

    @Test
    public void theUpdatePillAppearsForANewVersionAndReloads() {
        MetroServer.publish("welcome");
        // Publishing alone shows no pill, because the app only looks for a new version on resume.
        assertFalse(_app.texts().contains("Update available"));
        // The app looks for newer versions when it comes back to the front.
        _app.resume();
        _app.tap("Update available");
        assertFalse(_app.screen(), _app.texts().contains("Update available"));
        assertTrue(_app.screen(), _app.texts().contains("The city every week"));
        // The tap on the top-level pill reloads the publication, which is now at version 2.
        assertEquals("publication/metro;version=2", MainApplication.getPublication().getCurrent().getId());
    }

    @Test
    public void aNestedCollectionsPillUpdatesItInPlace() {
        _app.swipe(activity().findViewById(R.id.collectionContainer), 0, -400);
        _app.tap("Archive");
        MetroServer.publish("history");
        _app.resume();
        _app.tap("Update available");
        // Only the top level restarts the app; a nested collection takes its new version where it is.
        assertEquals(1, fragments().getBackStackEntryCount());
        assertEquals("view/archive;version=2", focused().getContentElement().getId());
        assertFalse(_app.screen(), _app.texts().contains("Update available"));
    }

    @Test
    public void refreshShowsOnlyWithTalkBackAndLooksForANewVersion() {
        activity().getHudViewController().show();
        // settle(500) gives the HUD time to appear before its texts are read.
        _app.settle(500);
        assertFalse(_app.screen(), _app.texts().contains("Refresh"));
        AccessibilityManager accessibility = (AccessibilityManager) activity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(accessibility).setEnabled(true);
        // Both accessibility and touch exploration are switched on, the state in which Refresh
        // appears.
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        // A new version is published first, so the Refresh tap has something to find.
        MetroServer.publish("home");
        _app.settle(500).tap("Refresh");
        assertTrue(_app.screen(), _app.texts().contains("Update available"));
    }
}
