/*
 * A RecyclerView whose own touch handling is off by default. Scrolling instead comes from the
 * OnGestureListener it exposes, which an outside gesture dispatcher drives. The listener locks
 * each gesture to one axis on the first delta it sees, then scrolls or flings only vertically.
 * After a vertical gesture it calls the trackScroll hook on up. setCustomGesturesEnabled(false)
 * returns touches to RecyclerView's normal handling.
 */
package pl.evdedex.metro.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;

public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {

    private boolean _customGesturesEnabled = true;

    public DpsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * True only when the content is larger than the visible extent. For example, a range of 800
     * with an extent of 800 gives false, and flings are then refused.
     */
    protected boolean canScrollVertically() {
        return computeVerticalScrollRange() != computeVerticalScrollExtent();
    }

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        // Axis lock for the current gesture, reset in onDown. At most one of the two becomes true
        // from canScroll.
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (canScrollVertically() && !inScrollHorizontalState) {
                // The gesture velocity is negated before flinging, e.g. a velocityY of -3000
                // becomes fling(0, 3000). A gesture already locked horizontal never flings.
                return DpsRecyclerView.this.fling(0, (int)-velocityY);
            } else {
                return false;
            }
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            if (inScrollVerticalState) {
                trackScroll();
            }
            return true;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
            ScrollDescriptor sd = null;
            // Ties go to the vertical branch, e.g. a delta of (5, 5) is treated as vertical.
            if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                // If we are already vertical scrolling, continue consuming horizontal events without
                // going into horizontal scrolling state (in case the list gets scrollable later).
                // Otherwise put the scroller into horizontal scrolling state.
                if (inScrollVerticalState) {
                    sd = new ScrollDescriptor();
                } else {
                    // Locking horizontal returns no descriptor, so this list takes no part in the
                    // rest of the gesture.
                    inScrollHorizontalState = true;
                }
            } else if (!inScrollHorizontalState) {
                // A vertical gesture reports a zero delta and the full incoming delta as consumed,
                // including any x part.
                inScrollVerticalState = true;
                sd = new ScrollDescriptor();
                sd.delta.x = 0;
                sd.delta.y = 0;
                sd.consumed.x = scrollDelta.x;
                sd.consumed.y = scrollDelta.y;
            }
            // else we are already horizontal scrolling, therefore we don't allow vertical scrolling.
            return sd;
        }

        @Override
        public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
            return scrollDelta;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D scroll,
                OnGestureListener.ScrollDescriptor descriptor) {
            // Only the y component is applied. The scroll vector is returned unchanged.
            DpsRecyclerView.this.scrollBy(0, scroll.y);
            return scroll;
        }
    };

    /**
     * Empty hook that onUp calls after a vertical gesture. Subclasses override it to react to
     * finished scrolls.
     */
    protected void trackScroll() {
    }

    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While custom gestures are enabled, every raw touch is refused, so RecyclerView's own
        // dragging never runs alongside the gesture listener.
        if (_customGesturesEnabled) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
