/*
 * Layers up to three overlay views in one frame, and joins their lifecycles under one delegate so
 * that one lifecycle drives them all. From bottom to top the order is background, content,
 * immersive, and any null layer is skipped. When the content or immersive layer is an
 * ImageOverlayView, its loaded signal starts a fade from transparent to opaque, so a newly arrived
 * rendering blends over what lies below. The background gets no handler, so this view does not
 * fade it.
 */
package pl.evdedex.metro.content.overlays;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.content.LoadPriority;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * Stacks up to three renderings of one image: a background (thumbnail), the content, and a finer
 * immersive rendering. Each layer fades in over the ones below when its bitmap arrives, so the
 * best rendering loaded so far shows.
 */
public class CrossfadeOverlayView extends FrameLayout implements IOverlayView {
    /**
     * Fade length in milliseconds, used when the constructor is given a negative duration.
     */
    private static final int DEFAULT_FADE_DURATION = 250;

    private final Article _article;
    private final Overlay _overlay;
    private final ContentLifecycleDelegate _lifecycle;
    private final int _fadeDuration;

    /**
     * One handler is shared by the content and immersive layers, and each dispatch fades in only
     * the layer that loaded. Alpha is set to zero first, so the fade starts from transparent even
     * if the layer was already showing.
     */
    private final Signal.Handler<ImageOverlayView> _layerLoadedHandler = new Signal.Handler<ImageOverlayView>() {
        @Override
        public void onDispatch(ImageOverlayView layer) {
            layer.setAlpha(0f);
            layer.animate().alpha(1f).setDuration(_fadeDuration);
        }
    };

    /**
     * @param fadeDuration in milliseconds, or a negative value for the default
     */
    public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType, ImageOverlayView background, IOverlayView content,
                                ImageOverlayView immersive, SignalFactory signalFactory, Article article, Overlay overlay, int fadeDuration) {
        super(context);
        _article = article;
        _overlay = overlay;
        // Zero is kept as given and makes the fade instant; only negative values fall back to 250
        // ms.
        _fadeDuration = fadeDuration < 0 ? DEFAULT_FADE_DURATION : fadeDuration;
        _lifecycle = new ContentLifecycleDelegate(this, contentType, signalFactory);
        // The array order sets the stacking, because views added later draw on top: immersive
        // covers content, which covers background.
        for (IOverlayView layer : new IOverlayView[] {background, content, immersive}) {
            if (layer != null) {
                addView(layer.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                _lifecycle.addChild(layer.getContentLifecycle());
                // The reference comparison leaves out the background, so a thumbnail appears
                // without this fade even though it is an ImageOverlayView.
                if (layer != background && layer instanceof ImageOverlayView) {
                    ((ImageOverlayView) layer).getLoadedSignal().add(_layerLoadedHandler);
                }
            }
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
    public CrossfadeOverlayView getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getContentLifecycle() {
        return _lifecycle;
    }
}
