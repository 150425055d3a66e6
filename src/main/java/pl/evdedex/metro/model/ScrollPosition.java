package pl.evdedex.metro.model;

import java.io.Serializable;

/**
 * Where the reader is within a collection element's content; stored with the element.
 */
public abstract class ScrollPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * True when both positions show the same range of items, whatever item has the focus.
     */
    public abstract boolean equalsIntervalIndexWindow(ScrollPosition scrollPosition);
}
