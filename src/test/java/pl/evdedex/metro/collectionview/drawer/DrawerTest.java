/*
 * Robolectric tests that launch the app through AppDriver, open the side drawer and tap its rows,
 * then check which activity is shown or which collection element is in focus. setUp clears
 * AppDriver's cached DAOs before each test. tearDown stops MetroServer and removes every "metro."
 * system property, so a property one test sets, such as metro.Production, does not reach the next
 * test. SettingsTest also uses tapRow to reach the settings screen.
 */
package pl.evdedex.metro.collectionview.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.R;
import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.collectionview.CollectionFragment;
import pl.evdedex.metro.library.settings.SettingsActivity;
import pl.evdedex.metro.placeholder.TestActivity;
import pl.evdedex.metro.stubs.server.MetroServer;

/** The side drawer: each row opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Before
    public void setUp() {
        AppDriver.forgetDaos();
    }

    @After
    public void tearDown() {
        MetroServer.stop();
        // removeIf on the live key set removes the entries from the system properties themselves;
        // keys are Objects, hence the toString before the prefix check.
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("metro."));
    }

    /** Opens the side drawer and taps its row with the label (the toolbar may show the same text). */
    public static AppDriver tapRow(AppDriver app, String label) {
        // Only the direct children of the drawer's list layout are searched, and each is cast to
        // TextView, so every row there must be a TextView; tapping the matched row view rather
        // than tapping by text keeps a toolbar title with the same label from being hit.
        ViewGroup list = app.drawer().current().findViewById(R.id.drawer_linearlayout_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (label.equals(((TextView) list.getChildAt(i)).getText().toString()))
                return app.tap(list.getChildAt(i));
        // Reached only when no row's text equals the label exactly; the message carries the
        // current screen for diagnosis.
        throw new AssertionError("No drawer row " + label + " on " + app.screen());
    }

    private static String focus(AppDriver app) {
        // The focused element is read from the CollectionFragment registered under "fragment_tag";
        // with no such fragment the chained calls below fail on null.
        CollectionFragment fragment = (CollectionFragment) ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("fragment_tag");
        return fragment.getCollectionContext().getCollectionElementInFocus().getContentElement().getName();
    }

    @Test
    public void drawerRowsOpenWhatTheyName() throws Exception {
        // Production is switched off so the drawer lists the Test row tapped at the end; the other
        // test leaves the property unset and expects no such row.
        System.setProperty("metro.Production", "false");
        AppDriver.startServer();
        AppDriver app = AppDriver.launch().waitFor("City map");

        app.tap("City map");
        assertEquals(app.screen(), "map", focus(app));
        tapRow(app, "Home").waitFor("Welcome to Metro");
        assertEquals(app.screen(), "home", focus(app));
        assertTrue(app.screen(), app.texts().contains("Welcome to Metro"));

        tapRow(app, "Settings");
        assertEquals(SettingsActivity.class, app.current().getClass());
        // Back must return to the collection screen, since the Test row is tapped from there.
        app.back();
        assertEquals(CollectionActivity.class, app.current().getClass());

        tapRow(app, "Test");
        assertEquals(TestActivity.class, app.current().getClass());
    }

    @Test
    public void inProductionTheDrawerOffersNoTestScreen() throws Exception {
        AppDriver.startServer();
        // drawer() opens the side drawer, so its row labels are among the texts checked below.
        AppDriver app = AppDriver.launch().waitFor("Welcome to Metro").drawer();
        assertTrue(app.screen(), app.texts().contains("Settings"));
        assertFalse(app.screen(), app.texts().contains("Test"));
    }
}
