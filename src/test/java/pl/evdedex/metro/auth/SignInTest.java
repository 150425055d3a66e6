/*
 * Signs in and out through the drawer against the stub server, checking both the entitlement
 * service's state and what the screen shows. Each test begins on the sign-in form that setUp opens
 * from the drawer. The public openProtectedArticle helper takes any driver, so other tests can
 * reach the protected page the same way.
 */
package pl.evdedex.metro.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.R;
import pl.evdedex.metro.entitlement.Entitlement;
import pl.evdedex.metro.entitlement.EntitlementTest;
import pl.evdedex.metro.stubs.server.MetroServer;

/** Signing in and out with the publisher's account from the drawer's sign-in item. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private AppDriver _app;

    @Before
    public void start() throws Exception {
        AppDriver.startServer();
        _app = AppDriver.launch();
        _app.drawer().tap("Sign in");
    }

    @After
    public void stop() {
        MetroServer.stop();
    }

    private void signIn(String user, String password) {
        // Fills both fields and submits. A failed attempt keeps the form open, so one test can
        // call this helper several times.
        _app.type("User name", user).type("Password", password).tap(_app.find("Sign in"));
    }

    /** The protected article, the page after the city map. */
    public static void openProtectedArticle(AppDriver app) {
        // With the bars shown, the first tap hides them.
        if (app.drawerClosed().texts().contains("(Open navigation)"))
            app.tap("City map");
        // A fling of -250 horizontally on the collection container moves on to the next page,
        // where the protected article is.
        app.tap("City map").fling(app.current().findViewById(R.id.collectionContainer), -250, 0);
    }

    @Test
    public void signInGivesTheAccountsEntitlementsAndSignOutTakesThem() {
        signIn("reader@metro.test", "metro-reader");
        // Once signed in, neither the password field's placeholder nor the typed password may
        // remain among the screen texts.
        assertFalse(_app.screen(), _app.texts().contains("[Password]") || _app.texts().contains("metro-reader"));
        openProtectedArticle(_app);
        Entitlement entitlement = EntitlementTest.service().getExistingEntitlement(Arrays.asList("metro.issue.single", "metro.subscription.monthly"));
        // The entitlement must exist for one of the two product ids and list integrator among its
        // sources.
        assertTrue(entitlement.isEntitlement() && entitlement.getSources().contains("integrator"));
        assertFalse(_app.screen(), _app.texts().contains("Get full access"));
        assertTrue(_app.screen(), _app.drawer().texts().contains("Sign out"));

        _app.tap("Sign out");
        assertTrue(_app.screen(), _app.drawer().texts().contains("Sign in"));
        assertFalse(EntitlementTest.service().isAuthenticated());
        // After sign-out the monthly subscription entry is gone from the entitlements map, not
        // only marked as unauthenticated.
        assertNull(EntitlementTest.service().getEntitlements().get("metro.subscription.monthly"));
    }

    @Test
    public void anEmptyUserNameOrAWrongPasswordShowsTheError() {
        // An empty user name fails just like a wrong password and shows the same message.
        signIn("", "metro-reader");
        assertTrue(_app.screen(), _app.texts().contains("The user name or password is not correct."));
        assertFalse(EntitlementTest.service().isAuthenticated());

        signIn("reader@metro.test", "wrong");
        assertTrue(_app.screen(), _app.texts().contains("The user name or password is not correct."));
        assertFalse(EntitlementTest.service().isAuthenticated());
        // Editing a field removes the error without another submission.
        _app.type("Password", "metro-reader");
        assertFalse(_app.screen(), _app.texts().contains("The user name or password is not correct."));
    }
}
