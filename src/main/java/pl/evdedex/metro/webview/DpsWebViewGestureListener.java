/*
 * Touch handling for a DpsAbstractWebView. While the view is hidden, a confirmed single tap asks
 * it to load its content. For a WebOverlayView with an http or file URI, that tap is also reported
 * to analytics as an in-viewer URL click. Once the view is visible, taps are left to the page's
 * JavaScript, and scrolls are always allowed unchanged.
 */
package pl.evdedex.metro.webview;

import android.view.MotionEvent;
import android.view.View;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.articlemodel.WebviewOverlay;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.content.overlays.web.WebOverlayView;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.utils.UriUtils;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    private final DpsAbstractWebView _dpsWebView;

    DpsWebViewGestureListener(final DpsAbstractWebView webview) {
        _dpsWebView = webview;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(final MotionEvent event) {
        // True while the view is hidden, so the tap that loads it is received, or when the view
        // currently accepts user interaction.
        return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            // Tracking happens only if loadContent reports true and the view is an overlay; a
            // failed load still consumes the tap.
            if (_dpsWebView.loadContent() && _dpsWebView instanceof WebOverlayView) {
                final WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getArticleOverlay();
                // Only http(s) and file URIs are tracked, since those are the ones shown in the
                // web viewer.
                if (UriUtils.isHttpUri(overlay.uri) || UriUtils.isFileUri(overlay.uri)) {
                    ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(overlay.uri.toString(), AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                }
            }
            return true;
        } else {
            // let js react on tap
            return false;
        }
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(final OnGestureListener.Vector2D delta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", delta.x, delta.y);
        // The delta is returned unmodified, so no scroll is ever reduced or blocked here.
        return delta;
    }
}
