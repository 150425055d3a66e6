package pl.evdedex.metro.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A button: its normal and pressed images, and the actions its events run.
 */
public class ButtonOverlay extends Overlay {
    private static final long serialVersionUID = 1L;

    public Asset normalAsset;
    public Asset downAsset;
    public final List<OnEventOverlayBinding> bindings = new ArrayList<OnEventOverlayBinding>();

    public ButtonOverlay(String id) {
        super(id);
    }
}
