/*
 * An ImageView button whose click tells the injected MemoryManager that lifecycle windows are
 * invalidated. The constructor injects the view from the application graph before installing the
 * click listener. While custom gestures are enabled, which is the default, raw touches are
 * ignored, and a click comes only through the exposed gesture listener, whose single tap calls
 * performClick and so runs that listener. Disabling custom gestures restores ImageView's standard
 * touch and click handling.
 */
package pl.evdedex.metro.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.content.MemoryManager;

public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {

	/**
	 * Package-visible rather than private because the injection adapter assigns it directly.
	 */
	@Inject MemoryManager _memoryManager;
	private boolean _customGesturesEnabled = true;
	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }
    };

    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Injection happens before the listener is set, so _memoryManager is already assigned by
		// the first click. This needs the application graph to exist when the view is inflated.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_memoryManager.onLifecycleWindowsInvalidated();
			}
		});
	}
	
	public void setCustomGesturesEnabled(boolean enabled) {
		_customGesturesEnabled = enabled;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        if (_customGesturesEnabled) {
        	// Returning false leaves taps to the gesture listener, avoiding a second click from
        	// ImageView's own handling.
        	return false;
        } else {
			return super.onTouchEvent(event);
		} 
    }
}
