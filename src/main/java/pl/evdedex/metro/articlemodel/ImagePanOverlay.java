package pl.evdedex.metro.articlemodel;

/**
 * A large image panned within the overlay bounds.
 */
public class ImagePanOverlay extends Overlay {
    private static final long serialVersionUID = 1L;

    public Asset asset;

    public ImagePanOverlay(String id) {
        super(id);
    }
}
