/*
 * Stacks the button's normal image and, when there is one, its down image in a frame, each as a
 * child image overlay whose lifecycle delegate is a child of the button's own. The down image is
 * shown or hidden by its alpha: a down shows it at once, an up hides it after a short delay, and a
 * cancel hides it immediately. A single tap goes through performClick.
 */
package pl.evdedex.metro.content.overlays;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import pl.evdedex.metro.articlemodel.Asset;
import pl.evdedex.metro.articlemodel.ButtonOverlay;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.content.LoadPriority;
import pl.evdedex.metro.content.RendererFactory;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.BitmapUtils;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * A button: its normal image, and its down image while pressed. A tap clicks it, which runs the
 * button's bindings through the collection's OverlayBindingActionService.
 */
public class ButtonOverlayView extends FrameLayout implements IOverlayView, HasOnGestureListener {
    /** How long a tap shows the down image. */
    private static final int PRESSED_DURATION = 150;

    private final Article _article;
    private final ButtonOverlay _overlay;
    private final ThreadUtils _threadUtils;
    private final OverlayLifecycleDelegate _lifecycle;
    /**
     * Null when the overlay has no down asset; setPressedImage checks for that.
     */
    private final ImageOverlayView _downView;

    /**
     * One runnable is reused for every delayed release.
     */
    private final Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            setPressedImage(false);
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down lets the gesture go on to the up and tap callbacks.
            setPressedImage(true);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // The delay keeps even a very fast tap showing the down image for about 150 ms before
            // it is hidden.
            _threadUtils.postOnUiThread(_releaseRunnable, PRESSED_DURATION, true);
            return false;
        }

        @Override
        public void onCancel() {
            // A cancelled gesture hides the down image at once, without the delay.
            setPressedImage(false);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }
    };

    public ButtonOverlayView(CollectionContext context, Article article, ButtonOverlay overlay, IOverlayDataStore overlayMetadata,
                             RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
        super(context.getActivity());
        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _lifecycle = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), signalFactory);
        // The normal image is added first so that the down image, added after it, is drawn on top
        // of it in the frame.
        addImage(article, overlay.normalAsset, rendererFactory, signalFactory);
        _downView = addImage(article, overlay.downAsset, rendererFactory, signalFactory);
        // Starts with the down image transparent, so only the normal image shows.
        setPressedImage(false);
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
    }

    private ImageOverlayView addImage(Article article, Asset asset, RendererFactory rendererFactory, SignalFactory signalFactory) {
        // A missing asset adds no child and no lifecycle, so a button without a down asset just
        // never changes its look when pressed.
        if (asset == null) {
            return null;
        }
        ImageOverlayView view = new ImageOverlayView(getContext(), article, _overlay, asset, rendererFactory.rendererForAsset(article, asset),
                LoadPriority.ContentType.OVERLAY, signalFactory, false);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Makes the window, focus and visibility calls given to the button reach this image as
        // well.
        _lifecycle.addChild(view.getContentLifecycle());
        return view;
    }

    private void setPressedImage(boolean pressed) {
        if (_downView != null) {
            // Alpha is used instead of visibility because the lifecycle delegate sets the view's
            // visibility for its blockers; this way the pressed state and the blockers do not
            // overwrite each other.
            _downView.setAlpha(pressed ? 1f : 0f);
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
    public ButtonOverlayView getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getContentLifecycle() {
        return _lifecycle;
    }
}
