/*
 * Serves as a gesture listener by forwarding down, up, fling, scroll and cancel to the
 * ScrollView2D child it tracks through onViewAdded and onViewRemoved. With no such child it
 * consumes nothing and leaves scroll deltas unchanged. Show-press, taps and long presses are never
 * forwarded. Size changes go to a single listener after the frame layout has handled them.
 */
package pl.evdedex.metro.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.content.ScrollView2D;

/**
 * Root of the collection fragment. It reports its size, which the pages take, and hands the
 * gestures that reach it to the collection's scroll view once that is added.
 */
public class CollectionView extends FrameLayout implements OnGestureListener {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }

    /**
     * Only one listener is held, so a second set replaces the first.
     */
    private OnSizeChangedListener _onSizeChangedListener = null;
    private ScrollView2D _scrollView = null;

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // If several ScrollView2D children are added, the last one added is the one used.
        if (child instanceof ScrollView2D) {
            _scrollView = (ScrollView2D) child;
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Removing any other child leaves the tracked scroll view in place.
        if (child == _scrollView) {
            _scrollView = null;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returns false when there is no scroll view, so this view never claims the down by
        // itself.
        return _scrollView != null && _scrollView.onDown(e);
    }

    @Override
    public boolean onUp(MotionEvent e) {
        return _scrollView != null && _scrollView.onUp(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return _scrollView != null && _scrollView.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D scrollDelta) {
        return _scrollView == null ? null : _scrollView.canScroll(scrollDelta);
    }

    @Override
    public Vector2D allowScroll(Vector2D scrollDelta) {
        // Without a scroll view the delta passes through unchanged, so outer scrolls are not
        // limited.
        return _scrollView == null ? scrollDelta : _scrollView.allowScroll(scrollDelta);
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
        // This may return null, but DpsGestureListener.onScroll ignores what doScroll returns.
        return _scrollView == null ? null : _scrollView.doScroll(delta, scroll, descriptor);
    }

    @Override
    public void onCancel() {
        if (_scrollView != null) {
            _scrollView.onCancel();
        }
    }
}
