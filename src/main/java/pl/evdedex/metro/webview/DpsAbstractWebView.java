package pl.evdedex.metro.webview;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.webkit.WebView;

import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.model.ContentElement;

/**
 * A web view for article content: it loads local content through DpsWebViewClient, which injects
 * the event bridge, and exposes DpsWebViewJavascriptInterface to the page as "dpsBridge". While the
 * page handles a touch gesture itself, the gesture's scrolling is kept from the views around it.
 */
public abstract class DpsAbstractWebView extends WebView implements JavascriptEventHandler, HasOnGestureListener {

    /** The name under which the page reaches DpsWebViewJavascriptInterface. */
    static final String JAVASCRIPT_INTERFACE_NAME = "dpsBridge";

    private final DpsWebViewClient _webViewClient;
    private volatile GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

    private final OnGestureListener _gestureListener = new WebViewGestureListener(this);

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public DpsAbstractWebView(CollectionContext context, ContentElement contentElement, boolean isMigrated, String uuid) {
        super(context.getActivity());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setDomStorageEnabled(true);
        _webViewClient = new DpsWebViewClient(contentElement, isMigrated);
        setWebViewClient(_webViewClient);
        addJavascriptInterface(new DpsWebViewJavascriptInterface(context, contentElement, this, uuid), JAVASCRIPT_INTERFACE_NAME);
    }

    /** The page this view shows, or null when there is none. */
    protected abstract Uri getContentUri();

    /**
     * Shows the view and loads its page.
     *
     * @return whether there was a page to load
     */
    public boolean loadContent() {
        Uri uri = getContentUri();
        if (uri == null) {
            return false;
        }
        setVisibility(VISIBLE);
        loadUrl(uri.toString());
        return true;
    }

    /** Drops the page. */
    public void unloadContent() {
        stopLoading();
        loadUrl("about:blank");
    }

    /** Called by DpsWebViewClient once the page and its scripts are loaded. */
    public void onPageFinished() {
    }

    /** Whether the page takes touches while shown; article pages always do. */
    public boolean isUserInteractionEnabled() {
        return true;
    }

    public DpsWebViewClient getDpsWebViewClient() {
        return _webViewClient;
    }

    @Override
    public void onJSEvent(String type, int x, int y, int dx, int dy, boolean consumed) {
        if ("touchstart".equals(type)) {
            _gestureTarget = consumed ? GestureTarget.WEBVIEW : GestureTarget.UNKNOWN;
        } else if ("touchmove".equals(type) && _gestureTarget == GestureTarget.UNKNOWN) {
            _gestureTarget = consumed ? GestureTarget.WEBVIEW : GestureTarget.CENTRAL;
        } else if ("touchend".equals(type)) {
            _gestureTarget = GestureTarget.UNKNOWN;
        }
    }

    @Override
    public boolean canScroll(int x, int y, int dx, int dy) {
        return (dx != 0 && canScrollHorizontally(-dx)) || (dy != 0 && canScrollVertically(-dy));
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /** Swallows the scrolling of a gesture the page handles, so nothing behind the page scrolls. */
    public static class WebViewGestureListener extends DpsWebViewGestureListener {
        private final DpsAbstractWebView _webView;

        WebViewGestureListener(DpsAbstractWebView webView) {
            super(webView);
            _webView = webView;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
            return _webView._gestureTarget == GestureTarget.WEBVIEW ? new OnGestureListener.ScrollDescriptor() : null;
        }
    }
}
