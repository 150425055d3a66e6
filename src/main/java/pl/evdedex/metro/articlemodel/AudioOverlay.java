package pl.evdedex.metro.articlemodel;

/**
 * An audio clip; source is its URL (a file URL for a file of the article).
 */
public class AudioOverlay extends Overlay {
    private static final long serialVersionUID = 1L;

    public String source;

    public AudioOverlay(String id) {
        super(id);
    }
}
