/*
 * The constructor builds the scroll view and the tiles, but nothing is positioned until
 * setMaxDimensions supplies the view size, which fixes the fit scale, the snapping chunks and the
 * first scroll. The lifecycle callbacks onLifecycleUpdateStarting, updateWindowSize,
 * addMemoryEstimate and setContentLifecycle map window locations onto tile indices around
 * _focusTile within _consumedRange. Each TilePage turns its state into download requests, overlay
 * creation or removal, and lifecycle events. Scrolling moves _focusTile and writes the scroll
 * position to the collection element, and positions written elsewhere come back through its
 * changed signal. Focus goes to the focused tile only while the article itself is the focus
 * article and visible.
 */
package pl.evdedex.metro.collectionview.controller;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.analytics.ArticleEvents;
import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.articlemodel.LayoutType;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.articlemodel.PdfAsset;
import pl.evdedex.metro.articlemodel.TileData;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.content.LoadPriority;
import pl.evdedex.metro.content.MemoryManager;
import pl.evdedex.metro.content.RendererFactory;
import pl.evdedex.metro.content.ScrollView2D;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.content.overlays.IOverlayDataStore;
import pl.evdedex.metro.content.overlays.IOverlayView;
import pl.evdedex.metro.content.overlays.ImageOverlayView;
import pl.evdedex.metro.content.overlays.OverlayFactory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.ArticleScrollPosition;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.BitmapUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

/**
 * Shows a fixed-layout article: its tiles side by side (horizontal layout) or one below the other,
 * each with its overlays, in a ScrollView2D that fits a tile to the view and lets it be zoomed.
 * The tiles the lifecycle windows reach are downloaded if needed and loaded, the others dropped.
 * The scroll position is shared with the collection element both ways. The controller is ready to
 * display once the focused tile is shown.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController
        implements ScrollView2D.ScrollListener, IOverlayDataStore {
    /**
     * The most zoom allowed over the fit scale: a fit scale of 0.5 allows zooming up to 2.0.
     */
    private static final float MAX_ZOOM = 4.0f;

    @Inject ViewFactory _viewFactory;
    @Inject MemoryManager _memoryManager;
    @Inject OverlayFactory _overlayFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;

    private final SignalFactory _signalFactory;
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final ArticleEvents _articleEvents;
    private final ScrollView2D _scrollView;
    /**
     * Horizontal articles lay out and snap their tiles left to right, all others top to bottom.
     */
    private final boolean _isHorizontal;
    private final List<TilePage> _pages = new ArrayList<TilePage>();
    private final Map<String, Object> _overlayData = new HashMap<String, Object>();
    /**
     * First and last tile index the lifecycle windows reach, both inclusive; -1 and -1 means none,
     * so every tile counts as outside until updateWindowSize fills them in.
     */
    private final int[] _consumedRange = {-1, -1};
    /**
     * The window location the focused tile occupies, taken from the last window size; getPageAt
     * offsets from it.
     */
    private WindowLocation _centerLocation = WindowLocation.IN_VIEW;
    /**
     * Null until setMaxDimensions runs; scrolling and scale resets wait for it.
     */
    private Dimension _maxDimensions = null;
    /**
     * Scale at which the first tile fits the view.
     */
    private float _fitScale = 1.0f;
    /**
     * Index of the focused tile: the anchor for window locations, and the only tile that can take
     * focus.
     */
    private int _focusTile = 0;
    /**
     * Starts at Integer.MAX_VALUE so a first distance of 0 counts as arriving and sends a view
     * event.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _isVisible = false;

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            for (final PropertyChange<CollectionElement> change : changes) {
                // Only article scroll positions are taken, and those written by this controller's
                // own onScrollChanged, which names itself as the caller, are ignored so a scroll
                // does not echo back into a second scroll.
                if ("scrollPosition".equals(change.getPropertyName()) && change.getNewValue() instanceof ArticleScrollPosition
                        && (!(change.getOrigin() instanceof NavigationController.ScrollDescriptor)
                        || ((NavigationController.ScrollDescriptor) change.getOrigin()).caller != FixedLayoutArticleContentViewController.this)) {
                    // Posted to the UI thread because applyScrollPosition moves the scroll view,
                    // and Android views may only be touched there.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyScrollPosition((ArticleScrollPosition) change.getNewValue());
                        }
                    });
                }
            }
        }
    };

    private final Signal.Handler<ImageOverlayView> _tileShownHandler = new Signal.Handler<ImageOverlayView>() {
        @Override
        public void onDispatch(ImageOverlayView view) {
            // Only the focused tile's load makes the controller ready; loads of other tiles are
            // ignored.
            if (_pages.get(_focusTile)._contentView == view) {
                setReadyToDisplay(true);
            }
        }
    };

    FixedLayoutArticleContentViewController(CollectionContext context, CollectionElement collectionElement, int distanceFromFocusElement,
                                            boolean visibleToUser, SignalFactory signalFactory, CollectionEvents collectionEvents,
                                            ArticleEvents articleEvents) {
        super(context, signalFactory);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _signalFactory = signalFactory;
        _collectionElement = collectionElement;
        _article = (Article) collectionElement.getContentElement();
        _articleEvents = articleEvents;
        _isHorizontal = _article.getLayoutPolicy() == LayoutType.HORIZONTAL;
        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
        _scrollView.addScrollListener(this);
        for (Tile tile : _article.getTiles()) {
            // Each page's index is its position in the article's tile list.
            _pages.add(new TilePage(_pages.size(), tile));
        }
        if (_collectionElement.getScrollPosition() instanceof ArticleScrollPosition) {
            // A stored focus index outside the tile range is clamped, so 7 in a five-tile article
            // becomes 4.
            _focusTile = clampTile(((ArticleScrollPosition) _collectionElement.getScrollPosition()).getFocusIndex());
        }
        // Removed again in unloadController.
        _collectionElement.getChangedSignal().add(_collectionElementChangedHandler);
        // Called last, once the pages exist, because it updates their focus and may send the view
        // event.
        setDistanceFromFocusArticle(distanceFromFocusElement, visibleToUser);
    }

    @Override
    void setMaxDimensions(Dimension maxDimensions) {
        // An unchanged size does nothing, so repeated calls keep the current scroll and zoom.
        if (_pages.isEmpty() || maxDimensions.equals(_maxDimensions)) {
            return;
        }
        _maxDimensions = maxDimensions;
        Rect tile = _pages.get(0)._bounds;
        // The first tile's size sets the scale: a 1080 by 1920 view and a 768 by 1024 tile give
        // min(1.406, 1.875), so 1.406, and a maximum zoom of about 5.625.
        _fitScale = Math.min((float) maxDimensions.width / tile.width(), (float) maxDimensions.height / tile.height());
        _scrollView.setScalingFactor(_fitScale, _fitScale * MAX_ZOOM, new Rect(0, 0, maxDimensions.width, maxDimensions.height), true);
        // Snapping chunks run along the article's axis, one chunk per tile with the first tile's
        // length; the size across the axis is passed as well.
        _scrollView.setDimensionsOfScrollableContent(_isHorizontal ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.VERTICAL_ONLY,
                _isHorizontal ? tile.width() : tile.height(), _pages.size(), _isHorizontal ? tile.height() : tile.width(), _fitScale);
        // Scrolls to the start of the focused tile, ignoring any stored pixel offset.
        scrollToTile(_focusTile, -1, false);
    }

    @Override
    void setDistanceFromFocusArticle(int distanceFromCurrentPanel, boolean isVisible) {
        // Only the move into distance 0 sends a view event; further calls at 0 send nothing.
        if (distanceFromCurrentPanel == 0 && _distanceFromFocusArticle != 0) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _articleEvents.trackView(_collectionElement);
                }
            });
        }
        _distanceFromFocusArticle = distanceFromCurrentPanel;
        _isVisible = isVisible;
        updateFocus();
    }

    @Override
    void setImmediateVisibility(boolean isVisible) {
        _isVisible = isVisible;
        updateFocus();
    }

    /** Tiles the new windows do not reach are dropped before the windows are handed out. */
    @Override
    void onLifecycleUpdateStarting() {
        for (TilePage page : _pages) {
            if (page._index < _consumedRange[0] || page._index > _consumedRange[1]) {
                // A null state drops the tile's overlays and load state and sends onExitFar.
                page.setState(null, null);
            }
        }
    }

    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
        TilePage page = getPageAt(location);
        if (page != null) {
            page.setState(state, location);
        }
    }

    /**
     * The tiles around the focused one take the window locations: sideways for a horizontal
     * article, up and down for a vertical one.
     */
    @Override
    void updateWindowSize(WindowSize size) {
        // getPageAt reads this center location together with the range written below.
        _centerLocation = size.getCenterLocation();
        if (_isHorizontal) {
            // Fills _consumedRange with the tiles around _focusTile, bounded by 0 and the last
            // index.
            size.unconsumeAroundHorizontalSlice(_consumedRange, _focusTile, 0, _pages.size() - 1);
        } else {
            size.consumeVerticalSlice();
            size.unconsumeAroundVerticalSlice(_consumedRange, _focusTile, 0, _pages.size() - 1);
        }
    }

    @Override
    boolean addMemoryEstimate(WindowLocation location) {
        TilePage page = getPageAt(location);
        // A location with no tile needs no memory and reports true; otherwise the result is
        // whether the estimated bitmap size for the tile's bounds, at least 1 by 1 pixel, could be
        // reserved.
        return page == null || _memoryManager.reserveMemory(
                _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.max(1, page._bounds.width()), Math.max(1, page._bounds.height())));
    }

    @Override
    public void setContentScaleToDefault() {
        // Before setMaxDimensions there is no fit scale to go back to.
        if (_maxDimensions != null) {
            _scrollView.setScalingFactor(_fitScale, _fitScale * MAX_ZOOM, new Rect(0, 0, _maxDimensions.width, _maxDimensions.height), true);
        }
    }

    @Override
    View getView() {
        return _scrollView;
    }

    @Override
    void unloadController() {
        // Stops scroll positions from elsewhere arriving after the unload.
        _collectionElement.getChangedSignal().remove(_collectionElementChangedHandler);
        for (TilePage page : _pages) {
            // Every tile is dropped with a null state, which removes its overlays and sends
            // onExitFar, and its pending download is cancelled.
            page.setState(null, null);
            page._helper.cancelTileDownload();
        }
        _scrollView.removeAllViews();
        setReadyToDisplay(false);
    }

    /**
     * The focus moves to another tile only once the focused one is wholly out of view, as it does
     * between the articles of a collection.
     */
    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
        int left = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int right = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        int focus = _focusTile;
        // The focus moves forward only once the left edge has passed it: with focus 2, a viewport
        // over tiles 2 and 3 keeps 2, while one over tiles 3 and 4 moves it to 3.
        if (left >= focus && right > focus) {
            focus = left;
        } else if (left < focus && right <= focus) {
            focus = right;
        }
        // The offset is stored unscaled: a scroll of 2812 px at scale 1.406 stores 2000.
        int pixelOffset = Math.round((_isHorizontal ? x : y) / _scrollView.getScale());
        _collectionElement.setScrollPosition(new ArticleScrollPosition(pixelOffset, left, right, focus),
                new NavigationController.ScrollDescriptor(this, false), false);
        if (focus != _focusTile) {
            _focusTile = focus;
            updateFocus();
            // _tileShownHandler only reacts to a load that happens while the tile is focused, so a
            // new focus tile that is already loaded is made ready here.
            if (_pages.get(focus)._contentView != null && _pages.get(focus)._contentView.isLoaded()) {
                setReadyToDisplay(true);
            }
            // The windows are laid out around _focusTile, so they are recomputed when it changes.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction xDirection, ScrollView2D.Direction yDirection) {
        // A scroll end with no movement in either direction sends no event.
        if (xDirection != ScrollView2D.Direction.NONE || yDirection != ScrollView2D.Direction.NONE) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _articleEvents.trackScroll(_collectionElement);
                }
            });
        }
    }

    @Override
    public Object getOverlayData(String overlayId) {
        // The data is kept per controller and keyed by overlay id, so it outlasts overlay views
        // that are removed and recreated as tiles move through the windows.
        return _overlayData.get(overlayId);
    }

    @Override
    public void setOverlayData(String overlayId, Object data) {
        _overlayData.put(overlayId, data);
    }

    private void applyScrollPosition(ArticleScrollPosition position) {
        if (_pages.isEmpty()) {
            return;
        }
        boolean resetScale = position.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE;
        if (resetScale) {
            // The scale is reset before scrolling so the offset is converted at the default scale.
            setContentScaleToDefault();
        }
        int focus = clampTile(position.getFocusIndex());
        boolean recalculate = position.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET;
        // Without a view size there is nothing to scroll; the focus is stored, and
        // setMaxDimensions scrolls to it later.
        if (_maxDimensions == null) {
            _focusTile = focus;
        } else {
            // Here only the scroll view moves; _focusTile is left as it is.
            scrollToTile(focus, recalculate ? -1 : position.getPixelOffset(), false);
        }
        if (resetScale) {
            // After a forced scale reset the lifecycle windows are recomputed.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    /** Scrolls to the pixel offset along the article, or to the tile's start for -1. */
    private void scrollToTile(int tile, int pixelOffset, boolean animate) {
        Rect bounds = _pages.get(tile)._bounds;
        if (pixelOffset < 0) {
            pixelOffset = _isHorizontal ? bounds.left : bounds.top;
        }
        // The offset is in unscaled content pixels, so a tile top of 3072 at scale 1.406 scrolls
        // to 4319; the other axis keeps its current scroll.
        int scaled = Math.round(pixelOffset * _scrollView.getScale());
        _scrollView.scrollToScaledPosition(_isHorizontal ? scaled : _scrollView.getScrollX(), _isHorizontal ? _scrollView.getScrollY() : scaled, animate, true);
    }

    private void updateFocus() {
        for (TilePage page : _pages) {
            // At most one tile is focused, and none unless this article is the focus article and
            // visible.
            page.setFocused(_distanceFromFocusArticle == 0 && _isVisible && page._index == _focusTile);
        }
    }

    private int clampTile(int index) {
        return Math.max(0, Math.min(_pages.size() - 1, index));
    }

    /** The tile at a window location, as laid out by updateWindowSize. */
    private TilePage getPageAt(WindowLocation location) {
        int index;
        if (_isHorizontal) {
            // A horizontal location maps by its distance relative to the center's: with focus 4, a
            // location whose distance from in view is one more than the center's maps to tile 5.
            index = _focusTile + location.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
        } else {
            // For a vertical article, locations map around the focus only when the center is in
            // view; otherwise every location maps to the focused tile.
            index = _centerLocation == WindowLocation.IN_VIEW ? _focusTile + location.getDistanceFromInView() : _focusTile;
        }
        // An index outside the consumed range or the tile list has no page.
        return index >= _consumedRange[0] && index <= _consumedRange[1] && index >= 0 && index < _pages.size() ? _pages.get(index) : null;
    }

    private void addToScrollView(View view, Rect bounds) {
        // Tiles and overlays are placed by margins at their bounds in unscaled content pixels.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        _scrollView.addView(view, params);
    }

    /**
     * One tile: its content view, made at once, and its overlays, made while the tile is in view
     * or near it. Nothing loads until the tile's files are installed.
     */
    private class TilePage {
        private final int _index;
        private final TileData _tileData;
        private final Rect _bounds;
        private final FixedLayoutTileHelper _helper;
        /**
         * Null for a tile without content; such a tile is made ready in setState instead of
         * through the loaded signal.
         */
        private final ImageOverlayView _contentView;
        private final List<IOverlayView> _overlayViews = new ArrayList<IOverlayView>();
        /**
         * Null while the tile is outside the windows.
         */
        private IContentLifecycle.LifecycleState _state = null;
        private boolean _isFocused = false;

        TilePage(int index, Tile tile) {
            _index = index;
            _tileData = tile.getTileData();
            _bounds = _tileData.bounds;
            _helper = new FixedLayoutTileHelper(_collectionElement, _article, tile, _context.getCollectionDownloadManager(), _memoryManager);
            if (_tileData.content != null) {
                // PDF content gets a PDF renderer and any other asset the generic one; the last
                // ImageOverlayView argument is false only for PDF.
                RendererFactory.Renderer renderer = _tileData.content instanceof PdfAsset
                        ? _rendererFactory.rendererForPdfAsset(_article, (PdfAsset) _tileData.content, false, false)
                        : _rendererFactory.rendererForAsset(_article, _tileData.content);
                _contentView = new ImageOverlayView(_context.getActivity(), _article, null, _tileData.content, renderer,
                        LoadPriority.ContentType.TILE, _signalFactory, !(_tileData.content instanceof PdfAsset));
                _contentView.getLoadedSignal().add(_tileShownHandler);
                // The content view is added once and stays until unloadController clears the
                // scroll view; only the overlays come and go.
                addToScrollView(_contentView, _bounds);
            } else {
                _contentView = null;
            }
        }

        /** A null state means the tile has left the windows. */
        void setState(IContentLifecycle.LifecycleState state, WindowLocation location) {
            // A tile not yet installed requests its download only while its state is NONE, and
            // returns without recording the state unless it is installed right after the request;
            // a null state skips this check, so dropping a tile always goes through.
            if (state != null && _helper.getInstallationState() != FixedLayoutTileHelper.TileInstallationState.INSTALLED) {
                if (_helper.getInstallationState() == FixedLayoutTileHelper.TileInstallationState.NONE) {
                    _helper.requestTileDownload();
                }
                if (_helper.getInstallationState() != FixedLayoutTileHelper.TileInstallationState.INSTALLED) {
                    return;
                }
            }
            if (state == IContentLifecycle.LifecycleState.IN_VIEW || state == IContentLifecycle.LifecycleState.NEAR) {
                // Overlays are created only on the first move into view or near, not again while
                // they exist.
                if (_helper.getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                    createOverlayViews();
                    _helper.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
                }
            } else {
                // Far tiles keep their assets but lose their overlays; a null state drops the
                // assets as well.
                removeOverlayViews();
                _helper.setLoadState(state == null ? FixedLayoutTileHelper.TileLoadState.NONE : FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_ONLY);
            }
            _state = state;
            // Lifecycles are collected after the overlay changes, so new overlays get the event
            // and removed ones do not.
            for (ContentLifecycleDelegate lifecycle : getLifecycles()) {
                apply(lifecycle, state, location);
            }
            // A tile without content has no loaded signal, so coming into view while focused makes
            // it ready.
            if (state == IContentLifecycle.LifecycleState.IN_VIEW && _index == _focusTile && _contentView == null) {
                setReadyToDisplay(true);
            }
            // Focus is reapplied because the new state decides whether onFocus or onUnfocus is
            // sent.
            setFocused(_isFocused);
        }

        void setFocused(boolean isFocused) {
            _isFocused = isFocused;
            for (ContentLifecycleDelegate lifecycle : getLifecycles()) {
                // onFocus goes only to a focused tile that is in view; every other call sends
                // onUnfocus.
                if (isFocused && _state == IContentLifecycle.LifecycleState.IN_VIEW) {
                    lifecycle.onFocus();
                } else {
                    lifecycle.onUnfocus();
                }
            }
        }

        private void apply(ContentLifecycleDelegate lifecycle, IContentLifecycle.LifecycleState state, WindowLocation location) {
            if (state == null) {
                lifecycle.onExitFar();
            } else if (state == IContentLifecycle.LifecycleState.IN_VIEW) {
                lifecycle.onInView();
            } else if (state == IContentLifecycle.LifecycleState.NEAR) {
                // Near and far events carry the location's sub-priority within its window.
                lifecycle.onNear(location.getSubPriorityWithinWindow(), location);
            } else {
                lifecycle.onFar(location.getSubPriorityWithinWindow(), location);
            }
        }

        private List<ContentLifecycleDelegate> getLifecycles() {
            // A fresh list on each call, content view first, because the overlays change over
            // time.
            List<ContentLifecycleDelegate> lifecycles = new ArrayList<ContentLifecycleDelegate>();
            if (_contentView != null) {
                lifecycles.add(_contentView.getContentLifecycle());
            }
            for (IOverlayView view : _overlayViews) {
                lifecycles.add(view.getContentLifecycle());
            }
            return lifecycles;
        }

        /** Overlay bounds are within the tile. */
        private void createOverlayViews() {
            if (_tileData.overlays == null) {
                return;
            }
            for (Overlay overlay : _tileData.overlays) {
                IOverlayView view = _overlayFactory.contentForOverlay(_context, _article, overlay, FixedLayoutArticleContentViewController.this);
                // A null from the factory skips that overlay.
                if (view != null) {
                    // Overlay bounds are relative to the tile and are offset by its origin: (10,
                    // 20, 110, 70) on a tile at left 768 becomes (778, 20, 878, 70); an overlay
                    // without bounds gets an empty rect at the tile origin.
                    Rect bounds = overlay.bounds != null ? new Rect(overlay.bounds) : new Rect();
                    bounds.offset(_bounds.left, _bounds.top);
                    addToScrollView(view.getView(), bounds);
                    _overlayViews.add(view);
                }
            }
        }

        private void removeOverlayViews() {
            for (IOverlayView view : _overlayViews) {
                // Each overlay gets onExitFar before its view leaves the scroll view.
                view.getContentLifecycle().onExitFar();
                _scrollView.removeView(view.getView());
            }
            _overlayViews.clear();
        }
    }
}
