package pl.evdedex.metro.content.overlays;

import pl.evdedex.metro.articlemodel.ImagePanOverlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * A large image panned, and zoomed, within the overlay's bounds; it starts filling them.
 */
public class ImagePanOverlayView extends ScrollableFrameOverlayView {
    public ImagePanOverlayView(CollectionContext context, Article article, ImagePanOverlay overlay, SignalFactory signalFactory) {
        super(context, article, overlay, overlay.asset, true, signalFactory);
    }
}
