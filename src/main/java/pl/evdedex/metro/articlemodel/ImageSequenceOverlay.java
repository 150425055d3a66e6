/*
 * An animation's frames in play order, with its frame rate and whether it repeats. The images list
 * starts empty and is always the same list object.
 */
package pl.evdedex.metro.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of images played as an animation.
 */
public class ImageSequenceOverlay extends Overlay {
    private static final long serialVersionUID = 1L;

    public final List<Asset> images = new ArrayList<Asset>();
    public int framesPerSecond;
    public boolean loop;

    public ImageSequenceOverlay(String id) {
        super(id);
    }
}
