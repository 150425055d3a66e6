package pl.evdedex.metro.collectionview.gesture;

import android.view.MotionEvent;

/**
 * Gesture callbacks that DpsGestureListener routes to the views under a touch, innermost first.
 * A scroll is shared out along that chain: canScroll tells how much of the delta a listener takes
 * and what it passes on, allowScroll lets the listeners that passed it on limit it, and doScroll
 * performs it.
 */
public interface OnGestureListener {

    boolean onDown(MotionEvent e);

    boolean onUp(MotionEvent e);

    void onShowPress(MotionEvent e);

    boolean onSingleTapUp(MotionEvent e);

    void onLongPress(MotionEvent e);

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /**
     * Returns null when this listener does not scroll for this delta, so the whole delta passes on.
     */
    ScrollDescriptor canScroll(Vector2D scrollDelta);

    Vector2D allowScroll(Vector2D scrollDelta);

    /**
     * Scrolls by scroll, the part of delta this listener took through descriptor, and returns
     * what it scrolled.
     */
    Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor);

    /**
     * The gesture was taken over, for example by a pinch.
     */
    void onCancel();

    /**
     * A distance in pixels.
     */
    class Vector2D {
        public int x;
        public int y;

        public Vector2D() {
        }

        public Vector2D(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * What a listener takes of a scroll delta: consumed is what it scrolls, delta is what is left
     * for the listeners after it. Both start at zero, which swallows the delta without scrolling.
     */
    class ScrollDescriptor {
        public final Vector2D delta = new Vector2D();
        public final Vector2D consumed = new Vector2D();
    }

    /**
     * Takes no part in any gesture; subclasses override what they handle. Only these listeners
     * get onSingleTapConfirmed.
     */
    class SimpleOnGestureListener implements OnGestureListener {
        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onUp(MotionEvent e) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            return null;
        }

        public Vector2D allowScroll(Vector2D scrollDelta) {
            return scrollDelta;
        }

        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            return new Vector2D();
        }

        public void onCancel() {
        }
    }
}
