/*
 * Hosts article content and forwards the gesture callbacks it receives to its single ScrollView2D
 * child. addView, removeView and removeAllViews track that child with a counter and log a warning
 * when more than one is present. onDown decides for each gesture whether the child takes part, and
 * the later scroll, fling, up and cancel callbacks are forwarded only while that decision holds.
 * Otherwise they return neutral values, so the gesture passes unchanged to whatever drives this
 * listener.
 */
package pl.evdedex.metro.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;

import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.content.ScrollView2D;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.utils.UiUtils;

public class ArticleView extends EntityView implements OnGestureListener {
    /**
     * Counts the ScrollView2D children currently added. Only the first becomes _scrollView.
     */
    private AtomicInteger _scrollViewCounter = new AtomicInteger(0);
    private ScrollView2D _scrollView = null;
    /**
     * Per-gesture flag set in onDown and cleared in onUp, gating every forwarded callback.
     */
    private boolean _scrollViewReceivedOnDown = false;

    public ArticleView(final Activity activity) {
        super(activity);
    }
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof ScrollView2D) {
            // A second ScrollView2D is added to the layout but not stored, so gestures keep going
            // to the first.
            if (_scrollViewCounter.incrementAndGet() == 1) {
                _scrollView = (ScrollView2D) child;
            } else {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        _scrollView = null;
        _scrollViewCounter.set(0);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        if (view instanceof ScrollView2D) {
            // Removing any ScrollView2D clears the reference even if another remains. For example,
            // with two added and one removed the counter drops to 1, the warning is logged, and no
            // scroll view receives gestures.
            _scrollView = null;
            if (_scrollViewCounter.decrementAndGet() != 0) {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public boolean onUp(MotionEvent ev) {
        // Clearing the flag here keeps a stale routing decision from leaking into the next
        // gesture.
        if (_scrollViewReceivedOnDown) {
            _scrollViewReceivedOnDown = false;
            if (_scrollView != null) {
                return _scrollView.onUp(ev);
            }
        }
        return false;
    }

    @Override
    public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            return _scrollView.canScroll(scrollDelta);
        }
        // Null reports that this view offers no scrolling for the delta.
        return null;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            return _scrollView.onFling(e1, e2, velocityX, velocityY);
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The child is engaged only when it exists and UiUtils.childViewHitTest returns false for
        // the raw screen coordinates. Returning true in every case keeps this listener in the
        // gesture either way.
        if (_scrollView != null && !UiUtils.childViewHitTest(_scrollView, e.getRawX(), e.getRawY())) {
            _scrollViewReceivedOnDown = true;
            _scrollView.onDown(e);
        } else {
            _scrollViewReceivedOnDown = false;
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            return _scrollView.allowScroll(scrollDelta);
        }
        // Without an engaged child, the whole delta is allowed through unchanged.
        return scrollDelta;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            return _scrollView.doScroll(delta, scroll, descriptor);
        }
        return null;
    }

    @Override
    public void onCancel() {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            _scrollView.onCancel();
        }
    }
}
