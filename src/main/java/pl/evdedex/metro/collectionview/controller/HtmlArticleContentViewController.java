/*
 * Keeps one HTML article's web view loaded only while the article's window location is not far
 * from focus, and marks the controller ready once the page finishes. The constructor builds the
 * web view and loads at once when the article is the focused one (distance 0). After that,
 * lifecycle passes load or unload the page, but only for the center location that updateWindowSize
 * recorded. addMemoryEstimate reserves a bitmap estimate of the max dimensions for that same
 * location. _isPageLoaded stops a second load and is cleared by each unload path, which also
 * clears readiness.
 */
package pl.evdedex.metro.collectionview.controller;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.analytics.ArticleEvents;
import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.content.MemoryManager;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.BitmapUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.webview.DpsAbstractWebView;
import pl.evdedex.metro.webview.DpsWebViewClient;

/**
 * Shows an HTML article in a web view. The page is loaded while the article is in view or near it
 * and dropped when it moves far away; the controller is ready to display once the page has loaded.
 */
public class HtmlArticleContentViewController extends AbstractArticleContentViewController {
    /**
     * The application graph fills these in the constructor before the web view is built, and the
     * web view needs _articleViewUtils.
     */
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final ArticleEvents _articleEvents;
    private final ArticleWebView _webView;
    /**
     * 1x1 until setMaxDimensions is called, so an early memory estimate is for a one-pixel bitmap.
     */
    private Dimension _maxDimensions = new Dimension(1, 1);
    /**
     * Compared by reference, not equals, against the location passed to setContentLifecycle and
     * addMemoryEstimate.
     */
    private WindowLocation _centerLocation = null;
    private boolean _isPageLoaded = false;
    /**
     * Starts at MAX_VALUE so that a first distance of 0 counts as entering focus and tracks a
     * view.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;

    HtmlArticleContentViewController(CollectionContext context, CollectionElement collectionElement, int distanceFromFocusElement,
                                     SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(context, signalFactory);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collectionElement = collectionElement;
        _article = (Article) collectionElement.getContentElement();
        _articleEvents = articleEvents;
        _webView = new ArticleWebView(context, _article, _articleViewUtils.isLegacyHtmlArticle(_article));
        _webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setDistanceFromFocusArticle(distanceFromFocusElement, distanceFromFocusElement == 0);
        if (distanceFromFocusElement == 0) {
            loadPage();
        }
    }

    private void loadPage() {
        if (!_isPageLoaded) {
            // Keeps loadContent's result, so a load that returns false is tried again on the next
            // call.
            _isPageLoaded = _webView.loadContent();
        }
    }

    @Override
    void setMaxDimensions(Dimension maxDimensions) {
        // The page fills the article view, which takes these dimensions.
        _maxDimensions = maxDimensions;
    }

    @Override
    void setDistanceFromFocusArticle(int distanceFromCurrentPanel, boolean isVisible) {
        // Only a move into focus from elsewhere tracks a view: distances 2 then 0 track once, and
        // 0 then 0 track nothing more.
        if (distanceFromCurrentPanel == 0 && _distanceFromFocusArticle != 0) {
            // Tracking runs on the background executor, not on the caller's thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _articleEvents.trackView(_collectionElement);
                }
            });
        }
        _distanceFromFocusArticle = distanceFromCurrentPanel;
    }

    @Override
    void setImmediateVisibility(boolean isVisible) {
        // About to be seen: load the page now rather than at the next lifecycle pass.
        if (isVisible) {
            loadPage();
        }
    }

    @Override
    void onLifecycleUpdateStarting() {
        // The page follows only its own window location, which updateWindowSize records.
    }

    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
        // Lifecycle states for any other location leave the page as it is.
        if (location != _centerLocation) {
            return;
        }
        // FAR drops a loaded page; any other state loads it, which loadPage skips when it is
        // already loaded.
        if (state == IContentLifecycle.LifecycleState.FAR) {
            if (_isPageLoaded) {
                _webView.unloadContent();
                _isPageLoaded = false;
                setReadyToDisplay(false);
            }
        } else {
            loadPage();
        }
    }

    /** The page takes one vertical slice: the window location the article is given. */
    @Override
    void updateWindowSize(WindowSize size) {
        _centerLocation = size.getCenterLocation();
        size.consumeVerticalSlice();
    }

    @Override
    boolean addMemoryEstimate(WindowLocation location) {
        // Other locations need nothing from this controller and count as reserved.
        if (location != _centerLocation) {
            return true;
        }
        // The answer is whether the memory manager could reserve the estimate for a bitmap of the
        // max dimensions.
        return _memoryManager.reserveMemory(_bitmapUtils.getEstimatedBitmapSizeInBytes(_maxDimensions.width, _maxDimensions.height));
    }

    @Override
    public void setContentScaleToDefault() {
        DpsWebViewClient client = _webView.getDpsWebViewClient();
        float initialScale = client.getInitialScaleFactor();
        float scale = client.getScaleFactor();
        // NaN means a scale is not known yet, and equal scales need no zoom. With initial 1.0 and
        // current 2.0, zoomBy(0.5) returns the page to its initial scale.
        if (!Float.isNaN(initialScale) && !Float.isNaN(scale) && initialScale != scale) {
            _webView.zoomBy(initialScale / scale);
        }
    }

    @Override
    View getView() {
        return _webView;
    }

    @Override
    void unloadController() {
        // Loading is stopped before the view is destroyed, and the controller stops being ready to
        // display.
        _webView.stopLoading();
        _webView.destroy();
        _isPageLoaded = false;
        setReadyToDisplay(false);
    }

    /** The web view of the article's start page. */
    private class ArticleWebView extends DpsAbstractWebView {
        ArticleWebView(CollectionContext context, Article article, boolean isMigrated) {
            super(context, article, isMigrated, null);
        }

        @Override
        protected Uri getContentUri() {
            // Resolved from the enclosing controller's article each time the content is loaded.
            return _articleViewUtils.getHtmlArticleUri(_article);
        }

        @Override
        public void onPageFinished() {
            // The only place readiness becomes true.
            setReadyToDisplay(true);
        }
    }
}
