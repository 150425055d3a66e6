package pl.evdedex.metro.collectionview.gesture;

import android.view.ScaleGestureDetector;

/**
 * Implemented by views that provide their own scale gesture callbacks.
 */
public interface HasOnScaleGestureListener {
    /**
     * Returns the listener that should receive scale gestures aimed at this view.
     */
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
