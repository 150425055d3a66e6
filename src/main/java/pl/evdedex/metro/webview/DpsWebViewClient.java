/*
 * WebViewClient for content whose requests may point at shared resources. For Article content,
 * shouldOverrideUrlLoading and shouldInterceptRequest first pass each URL through
 * SharedResourceUtils. Unresolvable targets are kept out of the view, and rewritten ones are
 * streamed from local files. The page callbacks skip about:blank and otherwise read bridge scripts
 * from the APK assets and evaluate them in the page: one early script at start for migrated
 * content, three scripts at finish, then a callback to the hosting DpsAbstractWebView.
 * onScaleChanged records the first and the latest zoom level.
 */
package pl.evdedex.metro.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.SharedResourceUtils;
import pl.evdedex.metro.utils.UriUtils;

public class DpsWebViewClient extends WebViewClient {

    @Inject	NetworkUtils _networkUtils;
    @Inject SharedResourceUtils	_sharedResourceUtils;

    /**
     * Only Article instances get shared-resource handling; any other type makes
     * shouldInterceptRequest return null and log an error.
     */
    private final ContentElement _contentElement;

    /**
     * Chooses the webview_migrated asset folder and enables the early bridge script at page start;
     * otherwise scripts come from webview_jupiter.
     */
    private final boolean _isMigrated;
    /**
     * NaN until the first onScaleChanged, so callers can test with Float.isNaN whether any scale
     * has been reported yet.
     */
    private float _initialScaleFactor = Float.NaN;
    private float _scaleFactor = Float.NaN;

    public DpsWebViewClient(final ContentElement contentElement, boolean isMigrated) {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);

        _contentElement = contentElement;
        _isMigrated = isMigrated;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        boolean retVal = false;
        Uri requestUri = Uri.parse(url);
        // check for shared resources
        if (_contentElement instanceof Article) {
            // The converted URI, not the raw URL, is what gets tested for resolvability; the log
            // lines still print the original url.
            requestUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, Uri.parse(url));
        }

        // Returning true stops the WebView from loading the URL itself, so every unresolvable
        // target is simply not navigated to by this view.
        if (!UriUtils.isResolvableUri(requestUri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            retVal = true;
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        }
        return retVal;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String request) {
        WebResourceResponse retVal = null;
        // A null response lets the WebView fetch the request normally.
        if (!(_contentElement instanceof Article)) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
            return retVal;
        }

        final Uri requestUri = Uri.parse(request);
        final Uri uri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, requestUri);
        // Reference comparison: the request is served from disk only when the converter hands back
        // a different Uri object than the one it was given.
        if (uri != requestUri) {
            // The MIME type is derived from the converted location, and the text encoding is
            // always declared as UTF-8 whatever the file holds.
            final String mimeType = _sharedResourceUtils.getMimeType(uri.toString());
            try {
                File f = new File(uri.getPath());
                InputStream is = new BufferedInputStream(new FileInputStream(f));
                if (is != null) {
                    retVal = new WebResourceResponse(mimeType, "UTF-8", is);
                }
            } catch (FileNotFoundException e) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", uri.toString());
            }
        }

        return retVal;
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // about:blank loads get no logging or script injection.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

            // Inject early bridge script
            if (_isMigrated) {
                String contentDir = _isMigrated ? "webview_migrated" : "webview_jupiter";
                final String content = readFile(view, contentDir + File.separator + "adobe_event_bridge_early.js");
                injectJavascript(view, content);
            }
        }
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
        // Unlike onPageStarted, the URL is logged even for about:blank.
        if (!url.equals("about:blank")) {
            String contentDir = _isMigrated ? "webview_migrated" : "webview_jupiter";
            final String content = readFile(view, contentDir + File.separator + "adobe_event_bridge.js");
            // Scripts run in this order: event bridge, DOM walker, then the shared new-window
            // script. Each is read synchronously from assets on every finished page.
            injectJavascript(view, content);

            final String walkDom = readFile(view, contentDir + File.separator + "adobedps_walk_dom_elements.js");
            injectJavascript(view, walkDom);

            final String newWindows = readFile(view, "webview_shared/adobedps_new_windows.js");
            injectJavascript(view, newWindows);

            ((DpsAbstractWebView) view).onPageFinished();
        }
    }

    @Override
    public void onScaleChanged(final WebView view, float oldScale, final float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "DpsWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", oldScale, newScale, _initialScaleFactor);

        // Only the first reported scale is kept as the initial one. For example, calls with 1.5
        // then 2.0 leave _initialScaleFactor at 1.5 and _scaleFactor at 2.0.
        if (Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }
        _scaleFactor = newScale;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        return _initialScaleFactor;
    }

    private void injectJavascript(final WebView view, final String content) {
        // The null callback discards whatever value the script returns.
        view.evaluateJavascript(content, null);
    }

    private String readFile(final WebView view, String assetPath) {
        String retVal = null;

        // The Closer owns the asset stream and closes it in the finally block whether reading
        // succeeds or throws.
        Closer closer = Closer.create();
        try {
            InputStream in = closer.register(view.getContext().getAssets().open(assetPath));
            retVal = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            // On any read failure the method returns null, and the caller still passes that to
            // injectJavascript.
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", assetPath);
        } finally {
            try {
                // Errors while closing are deliberately ignored, so a close failure cannot replace
                // the content already read.
                closer.close();
            } catch (IOException ignored) {
            }
        }

        return retVal;
    }
}
