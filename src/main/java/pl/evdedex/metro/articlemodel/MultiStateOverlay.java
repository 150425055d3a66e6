package pl.evdedex.metro.articlemodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of states, one shown at a time; with auto start it plays as a slideshow.
 */
public class MultiStateOverlay extends Overlay {
    private static final long serialVersionUID = 1L;

    /** One state: the overlays shown while it is the current one. */
    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String name;
        public final List<Overlay> overlays = new ArrayList<Overlay>();

        public State(String name) {
            this.name = name;
        }
    }

    public final List<State> states = new ArrayList<State>();
    /** Milliseconds each state shows in a slideshow. */
    public int slideshowInterval;
    public boolean loop;

    public MultiStateOverlay(String id) {
        super(id);
    }
}
