package pl.evdedex.metro.collectionview.gesture;

/**
 * Implemented by views that take gestures from DpsGestureListener instead of touch events.
 */
public interface HasOnGestureListener {
    /**
     * Returns the listener that should receive gestures aimed at this view.
     */
    public OnGestureListener getOnGestureListener();
}
