package pl.evdedex.metro.articlemodel;

/**
 * An image (raster or PDF page), with an optional thumbnail shown while it loads.
 */
public class ImageOverlay extends Overlay {
    private static final long serialVersionUID = 1L;

    public Asset asset;
    public Asset thumbnail;

    public ImageOverlay(String id) {
        super(id);
    }
}
