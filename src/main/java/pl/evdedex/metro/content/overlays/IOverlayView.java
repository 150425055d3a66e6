package pl.evdedex.metro.content.overlays;

import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.model.Article;

/**
 * The view of an overlay of an article page.
 */
public interface IOverlayView extends IContentLifecycle {
    Article getArticle();

    /** The overlay shown, or null for a page's own content. */
    Overlay getData();
}
