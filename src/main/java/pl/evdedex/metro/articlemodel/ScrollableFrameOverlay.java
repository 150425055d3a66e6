package pl.evdedex.metro.articlemodel;

/**
 * An image larger than the overlay bounds, scrolled within them.
 */
public class ScrollableFrameOverlay extends Overlay {
    private static final long serialVersionUID = 1L;

    public Asset content;

    public ScrollableFrameOverlay(String id) {
        super(id);
    }
}
