package pl.evdedex.metro.articlemodel;

/**
 * A video; source is its URL (a file URL for a file of the article).
 */
public class VideoOverlay extends Overlay {
    private static final long serialVersionUID = 1L;

    public String source;
    public boolean loop;

    public VideoOverlay(String id) {
        super(id);
    }
}
