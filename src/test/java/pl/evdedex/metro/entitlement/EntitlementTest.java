/*
 * Tests the entitlement service against MetroServer: device registration stored in the
 * EntitlementPrefs2 preferences, purchases restored from the store at start-up, and metered
 * previews that run out after the server's threshold. service() reaches the app's
 * EntitlementService by letting the application graph inject a RefreshEntitlementsOperation and
 * reading its field. storePaysWith replaces the purchasing service's store billing, so PaywallTest
 * can also make purchases succeed with a chosen receipt. After each test the metering properties
 * are cleared and the server stopped.
 */
package pl.evdedex.metro.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.auth.SignInTest;
import pl.evdedex.metro.collectionview.controller.CollectionViewController;
import pl.evdedex.metro.collectionview.paywall.PaywallView;
import pl.evdedex.metro.operation.RefreshEntitlementsOperation;
import pl.evdedex.metro.stubs.billing.StoreBilling;
import pl.evdedex.metro.stubs.server.MetroServer;

/** Device registration, restoring purchases, metered previews. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementTest {
    /** The app's entitlement service. */
    public static EntitlementService service() {
        // The operation is only an injection target and is never run; its injected
        // _entitlementService is the service the app uses.
        RefreshEntitlementsOperation operation = new RefreshEntitlementsOperation(null);
        MainApplication.getApplication().getApplicationGraph().inject(operation);
        return ReflectionHelpers.getField(operation, "_entitlementService");
    }

    /** Test code only: the store's billing holds the receipt, and a purchase pays with it. */
    public static void storePaysWith(final String receipt) {
        // Every call builds a fresh StoreBilling subclass and sets it into the field, so a later
        // call with another receipt replaces the earlier one.
        ReflectionHelpers.setField(service()._purchasingService, "_storeBilling", new StoreBilling(RuntimeEnvironment.getApplication()) {
            @Override
            public List<StorePurchase> getPurchases() {
                // The store reports exactly one purchase, the single issue, with the given
                // receipt.
                return Arrays.asList(new StorePurchase("metro.issue.single", receipt));
            }

            @Override
            public void launchPurchaseFlow(Activity activity, String productId, int requestCode, PurchaseListener listener) {
                // The purchase finishes at once with the requested product and the receipt, with
                // no flow shown.
                listener.onPurchaseFinished(new StorePurchase(productId, receipt));
            }
        });
    }

    private static SharedPreferences prefs() {
        // The file name must match the one the service writes, or the checks below read empty
        // preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
    }

    @After
    public void stop() {
        System.clearProperty("metro.MeteringDwell/Phone");
        System.clearProperty("metro.MeteringDwell/Tablet");
        MetroServer.stop();
    }

    @Test
    public void deviceRegistrationStoresTheTicketAndReregisteringReplacesIt() throws Exception {
        AppDriver.startServer();
        AppDriver.launch();
        // Launching the app registers the device, which stores the ticket and the device id read
        // here.
        String ticket = prefs().getString("deviceTicket", null);
        assertNotNull(ticket);
        assertNotNull(prefs().getString("deviceId", null));
        // The service takes the stored ticket.
        service().refreshMeteringInfo();

        // queueReregisterDevice only queues the work; the refresh after it re-registers, so the
        // ticket changes and the flag is false, with true as default so a missing key fails the
        // check.
        service().queueReregisterDevice();
        service().refreshMeteringInfo();
        assertNotEquals(ticket, prefs().getString("deviceTicket", null));
        assertFalse(prefs().getBoolean("reregisterQueued", true));
    }

    @Test
    public void theStoresReceiptIsRestoredAtTheStart() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        storePaysWith("ORDER-1001");
        // The app starts again: the start restores the purchases the store holds.
        ReflectionHelpers.setStaticField(CollectionViewController.class, "_hasInitialApplicationRunnableCompleted", false);
        ReflectionHelpers.setStaticField(CollectionViewController.class, "_hasInitialApplicationRunnableBeenRequested", false);
        app = app.relaunch();
        Entitlement entitlement = service().getEntitlements().get("metro.issue.single");
        // The entitlement's only source is the receipt, showing it comes from the restored store
        // purchase.
        assertEquals(Arrays.asList("receipt"), entitlement.getSources());
        SignInTest.openProtectedArticle(app);
        assertFalse(app.screen(), app.texts().contains("Get full access"));
    }

    /** Taps the text; with the bars shown, the first tap only hides them. */
    static void tapThrough(AppDriver app, String text) {
        // Either description means the bars are shown; the first tap then only hides them and the
        // second opens the item.
        if (app.texts().contains("(Open navigation)") || app.texts().contains("(Navigate up)"))
            app.tap(text);
        app.tap(text);
    }

    @Test
    public void previewsRunOutAfterTheServersThreshold() throws Exception {
        // The same dwell value is set for phone and tablet, so the result does not depend on the
        // configured device.
        System.setProperty("metro.MeteringDwell/Phone", "1");
        System.setProperty("metro.MeteringDwell/Tablet", "1");
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        // The server allows one preview here; -1 as default makes a missing key fail the check.
        assertEquals(1, prefs().getInt("remainingPreviews", -1));
        // The metered old map in the archive, dwelt on, takes the one preview.
        app.swipe(app.current().findViewById(R.id.collectionContainer), 0, -200);
        tapThrough(app, "Archive");
        app.swipe(app.current().findViewById(R.id.collectionContainer), 0, -200);
        tapThrough(app, "The old tram map");
        // Stays on the article long enough for the dwell to use up the preview.
        app.settle(12000);
        assertEquals(0, prefs().getInt("remainingPreviews", -1));
        assertTrue(prefs().getStringSet("previewedArticles", null).toString().contains("old-map"));

        // The metered city guide, the page after the welcome, now has the paywall.
        app.back().back();
        tapThrough(app, "Welcome to Metro");
        View title = app.find("City guide");
        // Walks up the parents from the title until a PaywallView or the top of the view tree, so
        // a non-null result proves the title sits inside a paywall.
        while (title != null && !(title instanceof PaywallView))
            title = title.getParent() instanceof View ? (View) title.getParent() : null;
        assertTrue(app.screen(), title != null && title.isShown());
    }
}
