package pl.evdedex.metro.collectionview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection for DpsGestureDetector. Quick scale is off, because a double tap followed by a
 * drag must stay a tap and a scroll.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

    public DpsScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        super(context, listener);
        setQuickScaleEnabled(false);
    }
}
