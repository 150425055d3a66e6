package pl.evdedex.metro.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import pl.evdedex.metro.collectionview.controller.AbstractEntityViewController;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;

/**
 * Tells that a newer version is available; a tap hands the update to its controller. Taps arrive
 * through the gesture listener, so a swipe that starts on the pill still pages.
 */
public class UpdatePill extends TextView implements HasOnGestureListener {

    private AbstractEntityViewController _viewController = null;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }
    };

    public UpdatePill(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_viewController != null) {
                    _viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
        });
    }

    public void setViewController(AbstractEntityViewController viewController) {
        _viewController = viewController;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
