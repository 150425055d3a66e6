package pl.evdedex.metro.collectionview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.CollectionFragment;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.content.overlays.ImageOverlayView;
import pl.evdedex.metro.stubs.server.MetroServer;
import pl.evdedex.metro.webview.DpsAbstractWebView;
import pl.evdedex.metro.webview.DpsWebViewJavascriptInterface;
import pl.evdedex.metro.webview.InAppBrowserClient;

/** Reading articles from the start, their overlays, links, the web bridge and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class ArticleReadingTest {
    private AppDriver _app;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServer();
        _app = AppDriver.launch();
    }

    @After
    public void tearDown() {
        MetroServer.stop();
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("metro."));
    }

    private CollectionContext context() {
        return ((CollectionFragment) ((FragmentActivity) _app.current()).getSupportFragmentManager().findFragmentByTag("fragment_tag")).getCollectionContext();
    }

    private String focus() {
        return context().getCollectionElementInFocus().getContentElement().getName();
    }

    /** A tap on the middle of the view as the screen shows it (a fixed-layout page is scaled to fit). */
    private void tapShown(View view) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        _app.tap(view.getRootView(), shown.exactCenterX(), shown.exactCenterY());
    }

    /** The HTML article opens in its web view on its downloaded page; once the page has loaded, the bridge is injected and the splash goes. */
    @Test
    public void readsAnHtmlArticleAndItsBridgeAnswers() throws Exception {
        _app.tap("Welcome to Metro");
        assertEquals("welcome", focus());
        DpsAbstractWebView webView = AppDriver.findIn(_app.current().getWindow().getDecorView(), DpsAbstractWebView.class);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:") && url.endsWith("index.html"));
        assertTrue(new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath())).contains("<h1>Welcome to Metro</h1>"));

        // The page's link to the shared styles is served from the shared resource's one download; a missing file is not loaded.
        WebResourceResponse css = shadow.getWebViewClient().shouldInterceptRequest(webView, url.replace("index.html", "styles.css"));
        assertEquals(new String(Files.readAllBytes(new File("stubs/sample-content/shared/styles/styles.css").toPath())), new String(css.getData().readAllBytes()));
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url.replace("index.html", "styles.css")));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url.replace("index.html", "missing.html")));

        assertTrue(shadow.getLastEvaluatedJavascript(), shadow.getLastEvaluatedJavascript().contains("dpsBridge.openInNewWindow"));
        assertFalse(_app.screen(), _app.texts().contains("Welcome to Metro"));

        // The page's touch events reach the web view, which then keeps its gesture from the collection.
        DpsWebViewJavascriptInterface bridge = (DpsWebViewJavascriptInterface) shadow.getJavascriptInterface("dpsBridge");
        assertNull(webView.getOnGestureListener().canScroll(new OnGestureListener.Vector2D(10, 0)));
        bridge.jsEvent("touchstart", 10, 10, 0, 0, true);
        assertNotNull(webView.getOnGestureListener().canScroll(new OnGestureListener.Vector2D(10, 0)));
        bridge.jsEvent("touchend", 10, 10, 0, 0, false);
        assertNull(webView.getOnGestureListener().canScroll(new OnGestureListener.Vector2D(10, 0)));

        // A navto link of the page moves the collection to that article (called off the main thread, as a page does).
        Thread link = new Thread(() -> bridge.openInNewWindow("navto://map"));
        link.start();
        link.join();
        _app.settle();
        assertEquals("map", focus());
    }

    /** The links' grammar: a relative step and an article's tile; Back returns along the links, lastview leaves the article. */
    @Test
    public void followsNavtoAndGotoLinks() throws Exception {
        _app.tap("Welcome to Metro");
        NavigationController navigation = context().getNavigationController();
        navigation.handleNavToUri(Uri.parse("navto://relative/next"));
        _app.settle();
        assertEquals("city-guide", focus());
        navigation.handleNavToUri(Uri.parse("navto://article/map#0"));
        _app.settle();
        assertEquals("map", focus());
        assertTrue(navigation.handleBackNavigation());
        _app.settle();
        assertEquals("city-guide", focus());
        navigation.handleGoToUri(Uri.parse("goto://FolioNavigation/lastview"));
        _app.settle();
        assertEquals("home", focus());
    }

    /** A goto link without an authority and a navto to a tile before the first are ignored. */
    @Test
    public void ignoresAGotoWithoutAuthorityAndANavtoBeforeTheFirstTile() throws Exception {
        _app.tap("City map");
        NavigationController navigation = context().getNavigationController();
        navigation.handleGoToUri(Uri.parse("goto:library"));
        navigation.handleNavToUri(Uri.parse("navto://article/map#-1"));
        _app.settle();
        assertEquals("map", focus());
    }

    /** The fixed-layout article shows its PDF page and its image overlay at its bounds; its button's navto link navigates. */
    @Test
    public void readsAFixedLayoutArticleWithOverlays() throws Exception {
        _app.tap("City map");
        assertEquals("map", focus());
        View photo = _app.find("Photo of the city centre");
        assertTrue(((ImageOverlayView) ((ViewGroup) photo.getParent()).getChildAt(0)).isLoaded());
        // (Robolectric's default graphics ignore inBitmap, so the pooled decode of the overlay's PNG finds nothing to show.)
        assertEquals(624, photo.getWidth());

        tapShown(_app.find("Back to the welcome article"));
        assertEquals("welcome", focus());
    }

    /** A web link of an article that asks for the app opens in the in-app browser, over the article. */
    @Test
    public void opensAnArticleWebLinkInTheInAppBrowser() throws Exception {
        _app.tap("City map");
        tapShown(_app.find("The city's web site"));
        Dialog browser = ShadowDialog.getLatestDialog();
        assertTrue(browser != null && browser.isShowing());
        WebView webView = AppDriver.findIn(browser.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.com/metro/city", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof InAppBrowserClient);
        assertEquals("map", focus());
    }
}
