/*
 * WebViewClient for an in-app browser with the same URL policy as DpsWebViewClient. For Article
 * content, URLs are first rewritten by SharedResourceUtils; unresolvable targets are not loaded,
 * and rewritten shared resources are streamed from local files. No scripts are injected, and page
 * events are not tracked.
 */
package pl.evdedex.metro.webview;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.SharedResourceUtils;
import pl.evdedex.metro.utils.UriUtils;

public class InAppBrowserClient extends WebViewClient {

    @Inject	NetworkUtils _networkUtils;
    @Inject SharedResourceUtils	_sharedResourceUtils;

    private final ContentElement _contentElement;

    public InAppBrowserClient(final ContentElement contentElement) {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
        _contentElement = contentElement;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        boolean retVal = false;
        Uri requestUri = Uri.parse(url);
        // check for shared resources
        if (_contentElement instanceof Article) {
            // Shared-resource URIs of an Article are converted before the resolvability test;
            // other content is checked as parsed.
            requestUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, Uri.parse(url));
        }

        // Returning true keeps the WebView from loading the URL, so unresolvable links are simply
        // not followed here.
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
        if (!(_contentElement instanceof Article)) {
            // Non-Article content returns null without logging, and the WebView then loads the
            // request itself.
            return retVal;
        }

        final Uri requestUri = Uri.parse(request);
        final Uri uri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, requestUri);
        // Reference comparison: only a different Uri object from the converter counts as a shared
        // resource to serve from disk.
        if (uri != requestUri) {
            final String mimeType = _sharedResourceUtils.getMimeType(uri.toString());
            try {
                File f = new File(uri.getPath());
                // Unlike DpsWebViewClient, the file stream is not buffered; the response always
                // declares UTF-8 encoding and the converter's MIME type.
                InputStream is = new FileInputStream(f);
                if (is != null) {
                    retVal = new WebResourceResponse(mimeType, "UTF-8", is);
                }
            } catch (FileNotFoundException e) {
                // After a missing file the result stays null, and the WebView falls back to the
                // original request.
                DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", uri.toString());
            }
        }
        return retVal;
    }
}
