package pl.evdedex.metro.utils;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import com.google.common.base.Strings;

import java.io.File;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.webview.WebViewClientFactory;

/**
 * Uri helpers. The static fields are set by the object graph's static injection.
 */
public class UriUtils {
    @Inject static ThreadUtils _threadUtils;
    @Inject static ExternalIntentHandler _externalIntentHandler;
    @Inject static AnalyticsTracker _analyticsTracker;
    @Inject static WebViewClientFactory _webViewClientFactory;

    public static Uri stringToAndroidUri(String uriString) {
        return Strings.isNullOrEmpty(uriString) ? null : Uri.parse(uriString.trim());
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isHttpUri(Uri uri) {
        return uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
    }

    /**
     * True when a web view can load the Uri now: a file that exists, or http(s) while online.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        if (isFileUri(uri)) {
            return uri.getPath() != null && new File(uri.getPath()).exists();
        }
        return isHttpUri(uri) && networkUtils.isOnline();
    }

    /**
     * Opens a file or web link. A link from content (isInternal) opens in the in-app browser over
     * the activity in front, which serves the content's shared resources; any other link, or one
     * with no activity to show it, goes to another app. May be called from any thread.
     */
    public static void handleUri(final ContentElement contentElement, final Uri uri, final boolean isInternal) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = MainApplication.getCurrentActivity();
                if (isInternal && activity != null) {
                    WebView webView = new WebView(activity);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient((Article) contentElement));
                    webView.loadUrl(uri.toString());
                    Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(webView);
                    dialog.show();
                    _analyticsTracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                } else if (_externalIntentHandler.handleUri(uri)) {
                    _analyticsTracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
                } else {
                    DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "No app can open %s", uri);
                }
            }
        });
    }
}
