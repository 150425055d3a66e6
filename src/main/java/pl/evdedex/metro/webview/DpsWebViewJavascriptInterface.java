/*
 * Exposes Java methods to page JavaScript through the WebView bridge. openInNewWindow routes a
 * link by its scheme either to the collection's NavigationController or to ExternalIntentHandler.
 * jsEvent and api15CanScroll forward touch events and scroll queries to the JavascriptEventHandler
 * given at construction. Fields are injected from the application graph in the constructor.
 */
package pl.evdedex.metro.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.parser.OverlayType;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.controller.NavigationController;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.utils.ExternalIntentHandler;
import pl.evdedex.metro.utils.UriUtils;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Simple interface we implement in Java space, but that we expose to JavaScript space
 * in order to open new windows.
 */
public class DpsWebViewJavascriptInterface {

    @Inject	ExternalIntentHandler _externalIntentHandler;
    @Inject ThreadUtils _threadUtils;

    /**
     * The CollectionContext into which the content to display is embedded.
     */
    private final CollectionContext _context;

    /**
     * The content element used when handling opened URIs.
     */
    private final ContentElement _contentElement;

    /**
     * Required non-null, because jsEvent and api15CanScroll call it without checking.
     */
    private JavascriptEventHandler _handler;
    /**
     * Identifier passed to ExternalIntentHandler so analytics can attribute external links to this
     * web overlay.
     */
    private String _webOverlayId;

    public DpsWebViewJavascriptInterface(
            final CollectionContext context,
            final ContentElement contentElement,
            final JavascriptEventHandler handler,
            final String uuid) {

        // Injection runs before the handler check, so the injected fields are set even when
        // construction then fails.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _context = context;
        _contentElement = contentElement;

        _handler = handler;

        _webOverlayId = uuid;
    }

    // we want it to show in html source to javascript environment
    @SuppressWarnings({"unused" })
    @JavascriptInterface
    public void openInNewWindow(final String href) {
        // Null or empty hrefs are ignored without logging.
        if (!Strings.isNullOrEmpty(href)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);
            final Uri uri = Uri.parse(href);
            final NavigationController navController = _context.getNavigationController();
            // Scheme matching ignores case, so NAVTO: and navto: both go to handleNavToUri. Bridge
            // methods run on a WebView background thread, which is why navto and goto handling is
            // posted to the UI thread.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                // File or http(s) URL
                navController.handleUri(_contentElement, uri, true);
            } else {
                // Any other scheme, such as mailto or tel, is handed to the external handler; a
                // false result only produces an error log.
                if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
                }
            }
        }
    }

    // we want it to show in html source to javascript environment
    @JavascriptInterface
    public void jsEvent(String type, int x, int y, int dx, int dy, boolean consumed) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", type, x, y, consumed);
        // The event is forwarded unchanged, including dx and dy, which the log line above leaves
        // out.
        _handler.onJSEvent(type, x, y, dx, dy, consumed);
    }

    @SuppressWarnings({"unused", "SameReturnValue" })
    @JavascriptInterface
    public boolean api15CanScroll(int x, int y, int dx, int dy) {
        // The page's scroll query is answered entirely by the handler.
        return _handler.canScroll(x, y, dx, dy);
    }
}
