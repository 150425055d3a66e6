package pl.evdedex.metro.articlemodel;

import java.io.Serializable;

/**
 * Runs an action when an event happens on an overlay.
 */
public class OnEventOverlayBinding implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        CLICK
    }

    public final Type type;
    public OpenLinkAction action;

    public OnEventOverlayBinding(Type type) {
        this.type = type;
    }
}
