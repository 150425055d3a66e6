/*
 * Loads the overlay's URI into the web view and records, in the IOverlayDataStore under the
 * overlay id, whether the page loaded. That stored flag is what lets a dropped page come back. The
 * lifecycle delegate drives both sides: its changes unload or reload the page, and its auto-start
 * posts a delayed load on the UI thread that losing focus cancels. _isLoaded keeps loadContent
 * from loading twice.
 */
package pl.evdedex.metro.content.overlays.web;

import android.net.Uri;

import pl.evdedex.metro.analytics.OverlayTracker;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.articlemodel.WebviewOverlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.gesture.VisibilityOverrider;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.content.overlays.IOverlayDataStore;
import pl.evdedex.metro.content.overlays.IOverlayView;
import pl.evdedex.metro.content.overlays.OverlayLifecycleDelegate;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.webview.DpsAbstractWebView;

/**
 * A web overlay. Its page loads by itself (after the overlay's delay) when the overlay comes into
 * focus if the overlay says so, or else when the hidden overlay is tapped. The page is dropped when
 * the overlay moves far away; a page once opened opens again when the overlay comes near.
 */
public class WebOverlayView extends DpsAbstractWebView implements IOverlayView, VisibilityOverrider {
    private final Article _article;
    private final WebviewOverlay _overlay;
    private final IOverlayDataStore _overlayData;
    private final ThreadUtils _threadUtils;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OverlayTracker _tracker;
    /**
     * True while the page is loaded. loadContent sets it from the load result, and the lifecycle
     * handler clears it on unload.
     */
    private boolean _isLoaded = false;

    private final Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadContent();
        }
    };

    private final Signal.Handler<ContentLifecycleDelegate> _lifecycleChangedHandler = new Signal.Handler<ContentLifecycleDelegate>() {
        @Override
        public void onDispatch(ContentLifecycleDelegate lifecycle) {
            if (!lifecycle.isFocused()) {
                // A delayed auto-load still pending is cancelled when focus is lost, so the page
                // does not load for an overlay the reader has left.
                _threadUtils.removeUiThreadRunnable(_loadRunnable);
            }
            // Leaving the load window drops the page and hides the view again, as at construction.
            if (!lifecycle.getLoadPriority().shouldLoad() && _isLoaded) {
                unloadContent();
                setVisibility(INVISIBLE);
                _isLoaded = false;
            } else if (lifecycle.getLoadPriority().shouldLoad() && !_isLoaded && Boolean.TRUE.equals(_overlayData.getOverlayData(_overlay.id))) {
                loadContent();
            }
        }
    };

    public WebOverlayView(CollectionContext context, Article article, WebviewOverlay overlay, IOverlayDataStore overlayMetadata,
                          SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(context, article, true, overlay.id);
        _article = article;
        _overlay = overlay;
        _overlayData = overlayMetadata;
        _threadUtils = threadUtils;
        _tracker = new OverlayTracker(overlay, article);
        setVisibility(INVISIBLE);
        // The delegate gets a delay of 0 and no executor. The overlay's autoStartDelay is applied
        // instead when onAutoStart posts _loadRunnable, which is what lets the focus handler
        // remove it.
        _lifecycle = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), overlay.autoStart, 0,
                context, null, signalFactory) {
            @Override
            public void onAutoStart() {
                _threadUtils.postOnUiThread(_loadRunnable, _overlay.autoStartDelay, true);
            }
        };
        _lifecycle.getChangedSignal().add(_lifecycleChangedHandler);
    }

    @Override
    protected Uri getContentUri() {
        return _overlay.uri;
    }

    @Override
    public boolean loadContent() {
        // A second call returns false without loading again.
        if (_isLoaded) {
            return false;
        }
        _isLoaded = super.loadContent();
        // Stores the result, true or false, under the overlay id; the lifecycle handler reads it
        // later to decide whether to reload.
        _overlayData.setOverlayData(_overlay.id, _isLoaded);
        return _isLoaded;
    }

    /** A hidden overlay still takes the tap that loads it. */
    @Override
    public boolean actingVisible() {
        return true;
    }

    public WebviewOverlay getArticleOverlay() {
        return _overlay;
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public WebOverlayView getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getContentLifecycle() {
        return _lifecycle;
    }
}
