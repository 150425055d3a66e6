package pl.evdedex.metro.collectionview.gesture;

/**
 * Lets a view report a visibility that differs from its actual state.
 */
public interface VisibilityOverrider {
    /**
     * Returns whether the view is currently "acting" as visible, which may differ
     * from its actual visibility state.
     *
     * @return true if the view is acting visible
     */
    public boolean actingVisible();
}
