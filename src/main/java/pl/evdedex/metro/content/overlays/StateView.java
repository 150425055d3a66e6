/*
 * Holds the overlay views of one state of a multi-state overlay, made through the overlay factory,
 * with their lifecycles joined under this view's delegate. The views are created in the
 * constructor but only added to the layout by layoutOverlays. MultiStateOverlayView calls that
 * right after construction with its own bounds. Overlays for which the factory returns no view are
 * skipped.
 */
package pl.evdedex.metro.content.overlays;

import android.graphics.Rect;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.articlemodel.MultiStateOverlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.controller.ArticleViewUtils;
import pl.evdedex.metro.content.LoadPriority;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * One state of a multi-state overlay: the views of the state's overlays. Their bounds are within
 * the tile, so they are placed relative to the multi-state overlay's bounds.
 */
public class StateView extends FrameLayout implements IOverlayView {
    private final Article _article;
    private final ContentLifecycleDelegate _lifecycle;
    private final List<IOverlayView> _overlayViews = new ArrayList<IOverlayView>();

    public StateView(CollectionContext context, Article article, MultiStateOverlay.State state, IOverlayDataStore overlayMetadata,
                     OverlayFactory overlayFactory, ArticleViewUtils articleViewUtils, ThreadUtils threadUtils, SignalFactory signalFactory) {
        super(context.getActivity());
        _article = article;
        _lifecycle = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory);
        for (Overlay overlay : state.overlays) {
            IOverlayView view = overlayFactory.contentForOverlay(context, article, overlay, overlayMetadata);
            // A null view is left out of both the list and the lifecycle.
            if (view != null) {
                _overlayViews.add(view);
                _lifecycle.addChild(view.getContentLifecycle());
            }
        }
    }

    /** Places the state's overlay views within the multi-state overlay at parentBounds. */
    void layoutOverlays(Rect parentBounds) {
        // Called once, by MultiStateOverlayView right after construction, which is when the views
        // are first added to this layout.
        for (IOverlayView view : _overlayViews) {
            // An overlay without bounds fills the parent's bounds. Margins subtract the parent's
            // origin, so an overlay at left 150 inside a multi-state overlay at left 100 gets a
            // left margin of 50.
            Rect bounds = view.getData().bounds != null ? view.getData().bounds : new Rect(parentBounds);
            LayoutParams params = new LayoutParams(bounds.width(), bounds.height());
            params.leftMargin = bounds.left - parentBounds.left;
            params.topMargin = bounds.top - parentBounds.top;
            addView(view.getView(), params);
        }
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public Overlay getData() {
        // A state has no overlay of its own, so it returns null, the value IOverlayView documents
        // for a page's own content.
        return null;
    }

    @Override
    public StateView getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getContentLifecycle() {
        return _lifecycle;
    }
}
