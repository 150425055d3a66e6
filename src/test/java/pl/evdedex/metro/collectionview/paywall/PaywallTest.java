/*
 * Each test starts MetroServer, launches the app and opens the protected article through
 * SignInTest, so it begins on the paywall. The tests then tap the single-issue offer and judge the
 * result three ways: the paywall's offers and prices, log lines Robolectric captured under the
 * purchasing and operations tags, and whether the entitlement service reports an entitlement for
 * metro.issue.single. The server is stopped after each test.
 */
package pl.evdedex.metro.collectionview.paywall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.auth.SignInTest;
import pl.evdedex.metro.entitlement.EntitlementTest;
import pl.evdedex.metro.stubs.server.MetroServer;

/** The paywall of the protected article, its offers and purchases through the store's billing. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    private AppDriver _app;

    @Before
    public void start() throws Exception {
        AppDriver.startServer();
        _app = AppDriver.launch();
        SignInTest.openProtectedArticle(_app);
    }

    @After
    public void stop() {
        MetroServer.stop();
    }

    private void assertPaywallWithPrices() {
        // The prices are texts of their own, so one call checks both offers and the prices they
        // show.
        assertTrue(_app.screen(), _app.texts().containsAll(Arrays.asList("Get full access", "Buy this issue", "$1.99", "Subscribe", "$4.99")));
    }

    private static boolean entitled() {
        return EntitlementTest.service().getExistingEntitlement(Arrays.asList("metro.issue.single")).isEntitlement();
    }

    private static boolean logged(String tag, String message) {
        // Matches by prefix, so the rest of the message, such as a reason, may vary.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(message));
    }

    /** Buys the single issue; with the bars shown, the first tap only hides them. */
    private void buy() {
        // The up button's description is among the texts only while the bars are shown.
        if (_app.texts().contains("(Navigate up)"))
            _app.tap("Subscriber story");
        _app.tap("Buy this issue");
    }

    @Test
    public void theOffersShowTheStoresPricesAndAnUnpaidPurchaseChangesNothing() {
        assertPaywallWithPrices();
        buy();
        assertTrue(logged("Dps.PURCHASING", "Purchase of metro.issue.single not completed"));
        assertPaywallWithPrices();
        assertFalse(entitled());
    }

    @Test
    public void aPaidPurchaseUnlocksOnlyWithAReceiptTheServiceAccepts() {
        // First the store pays with a receipt the service rejects: the purchase operation fails,
        // the paywall stays and no entitlement appears; only the second purchase, with a receipt
        // the service accepts, unlocks the article.
        EntitlementTest.storePaysWith("FORGED-1");
        buy();
        assertTrue(logged("Dps.OPERATIONS", "Operation PurchaseOperation failed"));
        assertPaywallWithPrices();
        assertFalse(entitled());

        EntitlementTest.storePaysWith("ORDER-1001");
        buy();
        assertTrue(entitled());
        assertFalse(_app.screen(), _app.texts().contains("Get full access"));
    }
}
