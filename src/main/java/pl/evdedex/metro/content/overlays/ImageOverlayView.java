/*
 * Shows one asset rendered by a renderer, and ties the bitmap's life to a content lifecycle
 * delegate. Each lifecycle change either starts a render or drops the bitmap, depending on whether
 * the load priority says to load. A finished render is shown, faded in when asked, and announced
 * on the loaded signal, which CrossfadeOverlayView listens to. _loadRequested and _bitmap together
 * keep at most one render pending, and no render is requested while a bitmap is held.
 */
package pl.evdedex.metro.content.overlays;

import android.content.Context;
import android.widget.ImageView;

import pl.evdedex.metro.articlemodel.Asset;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.content.LoadPriority;
import pl.evdedex.metro.content.RendererFactory;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.image.RefCountedBitmap;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * Shows one rendered asset. The bitmap is rendered while the lifecycle asks for the content to be
 * loaded and released as soon as it no longer does.
 */
public class ImageOverlayView extends ImageView implements IOverlayView {
    /**
     * Fade length in milliseconds, used only when fadeIn is set.
     */
    private static final int FADE_DURATION = 250;

    private final Article _article;
    private final Overlay _overlay;
    private final RendererFactory.Renderer _renderer;
    private final ContentLifecycleDelegate _lifecycle;
    private final boolean _fadeIn;
    private final SignalFactory.SignalImpl<ImageOverlayView> _loadedSignal;
    /**
     * The reference-counted bitmap currently shown; unload releases it and sets this back to null.
     */
    private RefCountedBitmap _bitmap = null;
    /**
     * True from asking the renderer until its callback or an unload, so that load does not ask a
     * second time while a render is pending.
     */
    private boolean _loadRequested = false;

    private final Signal.Handler<ContentLifecycleDelegate> _lifecycleChangedHandler = new Signal.Handler<ContentLifecycleDelegate>() {
        @Override
        public void onDispatch(ContentLifecycleDelegate lifecycle) {
            if (lifecycle.getLoadPriority().shouldLoad()) {
                load();
            } else {
                unload();
            }
        }
    };

    private final Signal.Handler<RefCountedBitmap> _renderedHandler = new Signal.Handler<RefCountedBitmap>() {
        @Override
        public void onDispatch(RefCountedBitmap bitmap) {
            // Cleared even when the bitmap is null, so a later lifecycle change that still asks
            // for loading can request the render again.
            _loadRequested = false;
            // A null result leaves the view unchanged and dispatches nothing, so no crossfade
            // starts.
            if (bitmap != null) {
                _bitmap = bitmap;
                setImageBitmap(bitmap.getBitmap());
                if (_fadeIn) {
                    setAlpha(0f);
                    animate().alpha(1f).setDuration(FADE_DURATION);
                }
                _loadedSignal.dispatch(ImageOverlayView.this);
            }
        }
    };

    /**
     * @param fadeIn whether the view fades in when its bitmap arrives
     */
    public ImageOverlayView(Context context, Article article, Overlay overlay, Asset asset, RendererFactory.Renderer renderer,
                            LoadPriority.ContentType contentType, SignalFactory signalFactory, boolean fadeIn) {
        super(context);
        _article = article;
        _overlay = overlay;
        _renderer = renderer;
        _fadeIn = fadeIn;
        _loadedSignal = signalFactory.createSignal();
        setScaleType(ScaleType.FIT_XY);
        _lifecycle = new ContentLifecycleDelegate(this, contentType, signalFactory);
        _lifecycle.getChangedSignal().add(_lifecycleChangedHandler);
    }

    /** Dispatched when a bitmap is shown. */
    public Signal<ImageOverlayView> getLoadedSignal() {
        return _loadedSignal;
    }

    public boolean isLoaded() {
        return _bitmap != null;
    }

    /**
     * Does nothing when a bitmap is already shown or a render is pending, so repeated lifecycle
     * changes that keep asking for loading add no work. The current load priority is passed to the
     * renderer.
     */
    private void load() {
        if (_bitmap == null && !_loadRequested) {
            _loadRequested = true;
            _renderer.load(_lifecycle.getLoadPriority(), _renderedHandler);
        }
    }

    private void unload() {
        // Cancels any pending render before dropping the bitmap. Clearing _loadRequested lets the
        // next load ask again.
        _renderer.cancel();
        _loadRequested = false;
        if (_bitmap != null) {
            // The drawable is detached before the bitmap is released, so the view does not keep
            // drawing a bitmap it no longer holds.
            setImageDrawable(null);
            _bitmap.release();
            _bitmap = null;
        }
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
    public ImageOverlayView getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getContentLifecycle() {
        return _lifecycle;
    }
}
