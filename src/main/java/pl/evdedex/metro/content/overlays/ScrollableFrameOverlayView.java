/*
 * Puts one asset's ImageOverlayView, at the asset's full size, inside a ScrollView2D that fills
 * the overlay's frame. The image is scrolled within the frame, and scaled as well when the view is
 * zoomable. Each gesture callback is passed straight to the scroll view, which decides how much of
 * a drag it takes. The image's lifecycle is a child of this view's delegate, so rendering and
 * release follow this overlay's lifecycle.
 */
package pl.evdedex.metro.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.Asset;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.articlemodel.ScrollableFrameOverlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.content.LoadPriority;
import pl.evdedex.metro.content.RendererFactory;
import pl.evdedex.metro.content.ScrollView2D;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * An image larger than the overlay, scrolled within the overlay's bounds. What the image can't
 * scroll of a drag moves the page around it.
 */
public class ScrollableFrameOverlayView extends FrameLayout implements IOverlayView, HasOnGestureListener {
    /**
     * Injected in the constructor, before the image's renderer is looked up.
     */
    @Inject RendererFactory _rendererFactory;

    private final Article _article;
    private final Overlay _overlay;
    private final ScrollView2D _scrollView;
    private final ContentLifecycleDelegate _lifecycle;

    /**
     * Each callback forwards to the scroll view unchanged; canScroll and allowScroll let the
     * scroll view report how much of a scroll delta it takes.
     */
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return _scrollView.onDown(e);
        }

        @Override
        public boolean onUp(MotionEvent e) {
            return _scrollView.onUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return _scrollView.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
            return _scrollView.canScroll(scrollDelta);
        }

        @Override
        public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
            return _scrollView.allowScroll(scrollDelta);
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D scroll,
                                                   OnGestureListener.ScrollDescriptor descriptor) {
            return _scrollView.doScroll(delta, scroll, descriptor);
        }

        @Override
        public void onCancel() {
            _scrollView.onCancel();
        }
    };

    public ScrollableFrameOverlayView(CollectionContext context, Article article, ScrollableFrameOverlay overlay, SignalFactory signalFactory) {
        // A plain scrollable frame is not zoomable, so its scale stays at 1.
        this(context, article, overlay, overlay.content, false, signalFactory);
    }

    /**
     * @param zoomable whether the image can be zoomed, from filling the bounds up to its own size
     */
    protected ScrollableFrameOverlayView(CollectionContext context, Article article, Overlay overlay, Asset content, boolean zoomable,
                                         SignalFactory signalFactory) {
        super(context.getActivity());
        // Must run before _rendererFactory is used below, since that field is only set by
        // injection.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _lifecycle = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory);
        _scrollView = new ScrollView2D(getContext(), null);
        _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
        _scrollView.setScalingEnabled(zoomable);
        _scrollView.setDoubletapEnabled(zoomable);
        addView(_scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A null asset leaves an empty scroll view, with no image and no child lifecycle.
        if (content != null) {
            // The image is built with fadeIn on, so it fades in when its bitmap arrives.
            ImageOverlayView image = new ImageOverlayView(getContext(), article, overlay, content, _rendererFactory.rendererForAsset(article, content),
                    LoadPriority.ContentType.OVERLAY, signalFactory, true);
            // The image keeps the asset's own pixel size, and scaling is left to the scroll view.
            _scrollView.addView(image, new MarginLayoutParams(content.size.width, content.size.height));
            _lifecycle.addChild(image.getContentLifecycle());
            // Without bounds, the frame is taken to be the asset's own size.
            Rect frame = overlay.bounds != null ? overlay.bounds : new Rect(0, 0, content.size.width, content.size.height);
            // When zoomable, the starting scale is the larger of the two ratios, so the image
            // covers the frame in both directions. For example, a 400x300 frame over a 1600x600
            // asset gives max(0.25, 0.5) = 0.5. The image then shows at 800x300, filling the
            // height and scrolling sideways.
            float scale = zoomable ? Math.max((float) frame.width() / content.size.width, (float) frame.height() / content.size.height) : 1.0f;
            // The maximum scale is at least 1, so zooming can reach the asset's own size. A
            // starting scale above 1 is also the maximum, and without zoom both are 1.
            _scrollView.setScalingFactor(scale, Math.max(scale, 1.0f), new Rect(0, 0, frame.width(), frame.height()), true);
            _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, content.size.width, 1, content.size.height, scale);
        }
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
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
    public ScrollableFrameOverlayView getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getContentLifecycle() {
        return _lifecycle;
    }
}
