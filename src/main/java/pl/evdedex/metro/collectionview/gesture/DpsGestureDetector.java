/*
 * Routes two-finger pinches to a scale detector and all other touches to the standard
 * GestureDetector, calling the listener's onUp on each lift. It is a single shared instance in the
 * injection graph. It keeps two flags for callers: whether this detector handles the current
 * pointer, and whether a pinch is underway. The scale detector sees every event first.
 */
package pl.evdedex.metro.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsGestureDetector extends GestureDetector {

    private boolean _dpsHandlingPointer = false;

    private boolean _isScaling = false;

    private DpsGestureListener _gestureListener;
    private DpsScaleGestureDetector _scaleGestureDetector;

    // Shared so that a pending reset can be cancelled by a later event
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public DpsGestureDetector(Context context, DpsGestureListener gestureListener) {
        super(context, gestureListener);
        if (gestureListener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }
        setIsLongpressEnabled(false);
        _gestureListener = gestureListener;
        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retVal = false;

        _scaleGestureDetector.onTouchEvent(ev);
        // Scaling consumes the event only while exactly two pointers are down. With one or three
        // pointers, the event goes to the base detector even mid-pinch.
        if (_scaleGestureDetector.isInProgress() && ev.getPointerCount() == 2) {
            _isScaling = true;
            retVal = true;
        } else {
            retVal |= super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();

        final Handler handler = _uiHandler;

        if (action == MotionEvent.ACTION_DOWN) {
            _dpsHandlingPointer = true;
            _isScaling = false;
            handler.removeCallbacks(_resetIsScaling);
        } else if (action == MotionEvent.ACTION_UP) {
            retVal |= _gestureListener.onUp(ev);
            _dpsHandlingPointer = false;
            // Delaying the reset keeps isScaling true for 100 ms after the lift, so a caller
            // checking just after the up still sees the pinch. An ACTION_DOWN within that window
            // cancels the pending reset and clears the flag immediately.
            handler.postDelayed(_resetIsScaling, 100);
        }  else if (action == MotionEvent.ACTION_CANCEL) {
            _dpsHandlingPointer = false;
        }

        return retVal;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        _dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling() {
        return _isScaling;
    }

    /**
     * Clears the scaling flag shortly after the pointer goes up.
     */
    private Runnable _resetIsScaling = new Runnable() {
        public void run() {
            _isScaling = false;
        }
    };

}
