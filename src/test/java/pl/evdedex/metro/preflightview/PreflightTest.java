package pl.evdedex.metro.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.stubs.server.MetroServer;

/** Preview mode: login, the projects the permissions service grants, opening one, the profile's sign-out. */
@RunWith(RobolectricTestRunner.class)
public class PreflightTest {
    @Before
    public void setUp() {
        System.setProperty("metro.Preflight", "true");
        AppDriver.forgetDaos();
    }

    @After
    public void tearDown() {
        MetroServer.stop();
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("metro."));
    }

    private AppDriver signIn() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        assertEquals(PreflightLoginActivity.class, app.current().getClass());
        return app.tap("Sign in");
    }

    @Test
    public void signInListsTheGrantedProjectsAndOpensOne() throws Exception {
        AppDriver app = signIn().waitFor("Partner Studio");
        assertEquals(PreflightDrawerActivity.class, app.current().getClass());
        // metro: master_admin in one account, producer_preview in the other; partner-drafts: reader only.
        assertTrue(app.screen(), app.texts().containsAll(java.util.Arrays.asList("Metro Media", "Partner Studio")));
        assertFalse(app.screen(), app.texts().contains("Partner drafts"));

        app.tap("Metro").waitFor("Welcome to Metro");
        assertEquals(CollectionActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.texts().contains("Welcome to Metro"));

        // "My projects" goes back to the list, which no longer jumps to the project chosen before.
        app.tap("My projects");
        assertEquals(PreflightDrawerActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.texts().contains("Partner Studio"));
    }

    @Test
    public void aTokenThePermissionsServiceRejectsListsNoProjects() throws Exception {
        System.setProperty("metro.PreflightUser", "stranger@metro.test");
        System.setProperty("metro.PreflightUserToken", "unknown-token");
        AppDriver app = signIn().settle(8000);
        assertEquals(PreflightDrawerActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.texts().contains("No projects to preview"));
        assertFalse(app.texts().contains("Metro"));
    }

    @Test
    public void aWithdrawnProjectIsRevokedWhileViewingIt() throws Exception {
        AppDriver app = signIn().waitFor("Partner Studio").tap("Metro").waitFor("Welcome to Metro");
        // A new start opens the project chosen before and refreshes the account list, which still permits it.
        app = app.relaunch().waitFor("Welcome to Metro").settle();
        assertFalse(app.screen(), app.texts().contains("Access removed"));

        MetroServer.withdraw("metro");
        app = app.relaunch().waitFor("Access removed");
        assertEquals(CollectionActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.texts().contains("You no longer have access to this publication."));
        // Started again while the prompt is up, the new screen shows the prompt too.
        app = app.relaunch().waitFor("Access removed");

        app.tap("OK");
        assertEquals(PreflightDrawerActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.texts().contains("No projects to preview"));
    }

    @Test
    public void profileSignOutReturnsToLogin() throws Exception {
        AppDriver app = signIn().waitFor("Partner Studio").tap("Open navigation").tap("producer@metro.test");
        assertEquals(PreflightProfileActivity.class, app.current().getClass());

        app.tap("Sign out").tap("Sign out");
        assertEquals(PreflightLoginActivity.class, app.current().getClass());
        // Signed out for good: a new start lands on login again.
        assertEquals(PreflightLoginActivity.class, AppDriver.launch().current().getClass());
    }
}
