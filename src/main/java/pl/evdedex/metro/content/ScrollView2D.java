package pl.evdedex.metro.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.collectionview.gesture.HasOnScaleGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.utils.factories.ScrollerFactory;

/**
 * Scrolls and zooms content made of equal chunks laid side by side along one axis (pages of a
 * collection, tiles of an article). Children are placed by the margins of their layout params, in
 * unscaled content pixels, and drawn at the current scale; scroll positions are in scaled pixels.
 * While not zoomed in, a scroll that ends comes to rest on a chunk. The view takes no touch events:
 * its parent hands it the gesture calls (they are the OnGestureListener methods, but the view is
 * not itself a listener, so it is not reached twice), and pinches come through its scale listener.
 */
public class ScrollView2D extends ViewGroup implements HasOnScaleGestureListener {

    public interface ScrollListener {
        void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);

        void onScrollEnd(Direction xDirection, Direction yDirection);
    }

    /**
     * The axis along which the chunks lie and scrolling comes to rest on them. With NONE the content
     * is one chunk laid out as for HORIZONTAL_ONLY and scrolls freely.
     */
    public enum SnappingType {
        HORIZONTAL_ONLY,
        VERTICAL_ONLY,
        NONE
    }

    /** The chunk at the leading (left or top) or trailing edge of the viewport. */
    public enum ViewportRegion {
        LEFT,
        RIGHT
    }

    public enum Direction {
        NONE,
        FORWARD,
        BACKWARD
    }

    /** ELASTIC lets a drag go a little past the ends, at half speed, and springs back. */
    public enum OverscrollType {
        ELASTIC,
        NONE
    }

    @Inject ScrollerFactory _scrollerFactory;

    private final OverScroller _scroller;
    private final List<ScrollListener> _listeners = new ArrayList<ScrollListener>();
    private SnappingType _snappingType = SnappingType.HORIZONTAL_ONLY;
    private int _chunkSize = 0;
    private int _chunkCount = 0;
    private int _contentWidth = 0;
    private int _contentHeight = 0;
    private float _scale = 1.0f;
    private float _minScale = 1.0f;
    private float _maxScale = 1.0f;
    private final Rect _viewport = new Rect();
    private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _horizontalNavigationEnabled = true;
    private boolean _notifyListeners = true;
    private boolean _animating = false;
    private boolean _flingStarted = false;
    private int _gestureStartX;
    private int _gestureStartY;
    private long _lastDownTime = 0;
    private float _lastDownX;
    private float _lastDownY;

    private final ScaleGestureDetector.OnScaleGestureListener _scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return _scalingEnabled && _maxScale > _minScale;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            zoomAround(_scale * detector.getScaleFactor(), detector.getFocusX() - location[0], detector.getFocusY() - location[1]);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (_scale < _minScale * 1.05f) {
                zoomAround(_minScale, getViewportWidth() / 2f, getViewportHeight() / 2f);
            }
            settle();
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scroller = _scrollerFactory.createOverScroller(context);
    }

    public void addScrollListener(ScrollListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    /**
     * @param chunkSize  unscaled size of a chunk along the snapping axis
     * @param crossSize  unscaled size of the content across that axis
     * @param scale      the scale to show the content at, kept within the scaling factors
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkSize, int chunkCount, int crossSize, float scale) {
        _snappingType = snappingType;
        _chunkSize = chunkSize;
        _chunkCount = chunkCount;
        boolean horizontal = snappingType != SnappingType.VERTICAL_ONLY;
        _contentWidth = horizontal ? chunkSize * chunkCount : crossSize;
        _contentHeight = horizontal ? crossSize : chunkSize * chunkCount;
        zoomAround(scale, getViewportWidth() / 2f, getViewportHeight() / 2f);
    }

    /**
     * @param viewport the size the view is given, used until it is laid out
     * @param reset    go back to the minimum scale
     */
    public void setScalingFactor(float minScale, float maxScale, Rect viewport, boolean reset) {
        _minScale = minScale;
        _maxScale = Math.max(minScale, maxScale);
        _viewport.set(viewport);
        zoomAround(reset ? minScale : _scale, getViewportWidth() / 2f, getViewportHeight() / 2f);
    }

    public float getScale() {
        return _scale;
    }

    public void setHorizontalOverscrollType(OverscrollType type) {
        _horizontalOverscrollType = type;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    public void setHorizontalNavigationEnabled(boolean enabled) {
        _horizontalNavigationEnabled = enabled;
    }

    /**
     * Scrolls to (x, y) in scaled pixels, kept within the content.
     *
     * @param notify whether the scroll listeners hear of the move
     */
    public void scrollToScaledPosition(int x, int y, boolean animate, boolean notify) {
        _scroller.forceFinished(true);
        _notifyListeners = notify;
        x = clampX(x);
        y = clampY(y);
        if (animate) {
            startAnimation(x, y);
        } else {
            scrollTo(x, y);
            _animating = false;
            _notifyListeners = true;
        }
    }

    /** Ends a running scroll animation at its final position. */
    public void finishAnimation() {
        if (_animating) {
            _scroller.abortAnimation();
            scrollTo(_scroller.getFinalX(), _scroller.getFinalY());
            onScrollAnimationEnd();
        }
    }

    public int getChunkIndex(ViewportRegion region) {
        int chunk = getScaledChunkSize();
        if (chunk <= 0 || _chunkCount == 0) {
            return 0;
        }
        boolean horizontal = _snappingType != SnappingType.VERTICAL_ONLY;
        int position = horizontal ? getScrollX() : getScrollY();
        if (region == ViewportRegion.RIGHT) {
            position += (horizontal ? getViewportWidth() : getViewportHeight()) - 1;
        }
        return Math.max(0, Math.min(_chunkCount - 1, Math.floorDiv(position, chunk)));
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener() {
        return _scaleListener;
    }

    // Gesture calls, handed on by the parent view.

    public boolean onDown(MotionEvent e) {
        _scroller.forceFinished(true);
        _animating = false;
        _notifyListeners = true;
        _flingStarted = false;
        _gestureStartX = getScrollX();
        _gestureStartY = getScrollY();
        int slop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
        if (_doubletapEnabled && _scalingEnabled && _maxScale > _minScale
                && e.getEventTime() - _lastDownTime < ViewConfiguration.getDoubleTapTimeout()
                && Math.abs(e.getRawX() - _lastDownX) < slop && Math.abs(e.getRawY() - _lastDownY) < slop) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            zoomAround(isAtMinScale() ? Math.min(_minScale * 2, _maxScale) : _minScale, e.getRawX() - location[0], e.getRawY() - location[1]);
            _lastDownTime = 0;
        } else {
            _lastDownTime = e.getEventTime();
        }
        _lastDownX = e.getRawX();
        _lastDownY = e.getRawY();
        return true;
    }

    public boolean onUp(MotionEvent e) {
        return !_flingStarted && settle();
    }

    public void onCancel() {
        settle();
    }

    /**
     * While not zoomed in, a fling along the snapping axis moves one chunk; otherwise the content
     * flies free. Returns false when the content can't move that way, so the fling goes on.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!_horizontalNavigationEnabled) {
            velocityX = 0;
        }
        int x = getScrollX();
        int y = getScrollY();
        if (isAtMinScale() && _snappingType != SnappingType.NONE) {
            boolean horizontal = _snappingType == SnappingType.HORIZONTAL_ONLY;
            float velocity = horizontal ? velocityX : velocityY;
            int chunk = getScaledChunkSize();
            if (chunk <= 0 || Math.abs(velocity) < Math.abs(horizontal ? velocityY : velocityX)) {
                return false;
            }
            int position = horizontal ? x : y;
            int index = velocity < 0 ? Math.floorDiv(position, chunk) + 1 : -Math.floorDiv(-position, chunk) - 1;
            index = Math.max(0, Math.min(_chunkCount - 1, index));
            int targetX = horizontal ? clampX(index * chunk) : x;
            int targetY = horizontal ? y : clampY(index * chunk);
            if (targetX == x && targetY == y) {
                return false;
            }
            startAnimation(targetX, targetY);
        } else {
            int minX = clampX(Integer.MIN_VALUE), maxX = clampX(Integer.MAX_VALUE);
            int minY = clampY(Integer.MIN_VALUE), maxY = clampY(Integer.MAX_VALUE);
            if ((velocityX >= 0 ? x <= minX : x >= maxX) && (velocityY >= 0 ? y <= minY : y >= maxY)) {
                return false;
            }
            _scroller.fling(x, y, -(int) velocityX, -(int) velocityY, minX, maxX, minY, maxY);
            _animating = true;
            postInvalidateOnAnimation();
        }
        _flingStarted = true;
        return true;
    }

    /** Takes what the content can move of the delta and passes the rest on. */
    public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
        int dx = _horizontalNavigationEnabled ? room(getScrollX(), scrollDelta.x, clampX(Integer.MIN_VALUE), clampX(Integer.MAX_VALUE), getViewportWidth(), _horizontalOverscrollType) : 0;
        int dy = room(getScrollY(), scrollDelta.y, clampY(Integer.MIN_VALUE), clampY(Integer.MAX_VALUE), getViewportHeight(), OverscrollType.NONE);
        if (dx == 0 && dy == 0) {
            return null;
        }
        OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
        descriptor.consumed.x = dx;
        descriptor.consumed.y = dy;
        descriptor.delta.x = (dx != 0 && _horizontalOverscrollType == OverscrollType.ELASTIC) ? 0 : scrollDelta.x - dx;
        descriptor.delta.y = scrollDelta.y - dy;
        return descriptor;
    }

    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
        return scrollDelta;
    }

    public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D scroll, OnGestureListener.ScrollDescriptor descriptor) {
        int x = getScrollX();
        int y = getScrollY();
        scrollTo(x + scroll.x, y + scroll.y);
        return new OnGestureListener.Vector2D(getScrollX() - x, getScrollY() - y);
    }

    // Layout and drawing.

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(params.width >= 0 ? params.width : width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(params.height >= 0 ? params.height : height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            child.layout(params.leftMargin, params.topMargin, params.leftMargin + child.getMeasuredWidth(), params.topMargin + child.getMeasuredHeight());
        }
        applyScale();
        scrollTo(clampX(getScrollX()), clampY(getScrollY()));
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) params) : new MarginLayoutParams(params);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_notifyListeners) {
            for (ScrollListener listener : new ArrayList<ScrollListener>(_listeners)) {
                listener.onScrollChanged(this, l, t, oldl, oldt);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (_animating && _scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            if (_scroller.isFinished()) {
                onScrollAnimationEnd();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    // Helpers.

    private void startAnimation(int x, int y) {
        _animating = true;
        _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
        postInvalidateOnAnimation();
    }

    private void onScrollAnimationEnd() {
        _animating = false;
        _notifyListeners = true;
        dispatchScrollEnd();
    }

    /** Brings the content to rest on the nearest chunk, or back within its ends. */
    private boolean settle() {
        int x = clampX(getScrollX());
        int y = clampY(getScrollY());
        int chunk = getScaledChunkSize();
        if (isAtMinScale() && chunk > 0 && _snappingType != SnappingType.NONE) {
            if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
                x = clampX(Math.round((float) x / chunk) * chunk);
            } else {
                y = clampY(Math.round((float) y / chunk) * chunk);
            }
        }
        if (x != getScrollX() || y != getScrollY()) {
            startAnimation(x, y);
            return true;
        }
        dispatchScrollEnd();
        return false;
    }

    private void dispatchScrollEnd() {
        Direction xDirection = direction(getScrollX() - _gestureStartX);
        Direction yDirection = direction(getScrollY() - _gestureStartY);
        _gestureStartX = getScrollX();
        _gestureStartY = getScrollY();
        for (ScrollListener listener : new ArrayList<ScrollListener>(_listeners)) {
            listener.onScrollEnd(xDirection, yDirection);
        }
    }

    private static Direction direction(int moved) {
        return moved > 0 ? Direction.FORWARD : moved < 0 ? Direction.BACKWARD : Direction.NONE;
    }

    /** What of delta the position can move within [min, max], or past it at half speed if elastic. */
    private static int room(int position, int delta, int min, int max, int viewportSize, OverscrollType overscroll) {
        if (overscroll == OverscrollType.ELASTIC) {
            int slack = viewportSize / 8;
            int outside = (position < min && delta < 0) || (position > max && delta > 0) ? delta / 2 : delta;
            return Math.max(min - slack, Math.min(max + slack, position + outside)) - position;
        }
        return Math.max(min, Math.min(max, position + delta)) - Math.max(min, Math.min(max, position));
    }

    private void zoomAround(float scale, float focusX, float focusY) {
        float contentX = (getScrollX() + focusX) / _scale;
        float contentY = (getScrollY() + focusY) / _scale;
        setScale(scale);
        scrollTo(clampX(Math.round(contentX * _scale - focusX)), clampY(Math.round(contentY * _scale - focusY)));
    }

    private void setScale(float scale) {
        _scale = Math.max(_minScale, Math.min(_maxScale, scale));
        applyScale();
    }

    /** Scales every child about the content's origin, so a child at L is drawn at L * scale. */
    private void applyScale() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setPivotX(-child.getLeft());
            child.setPivotY(-child.getTop());
            child.setScaleX(_scale);
            child.setScaleY(_scale);
        }
    }

    private boolean isAtMinScale() {
        return _scale <= _minScale * 1.001f;
    }

    private int getScaledChunkSize() {
        return Math.round(_chunkSize * _scale);
    }

    private int getViewportWidth() {
        return getWidth() > 0 ? getWidth() : _viewport.width();
    }

    private int getViewportHeight() {
        return getHeight() > 0 ? getHeight() : _viewport.height();
    }

    /** Content smaller than the viewport is centred in it. */
    private int clampX(int x) {
        return clamp(x, Math.round(_contentWidth * _scale), getViewportWidth());
    }

    private int clampY(int y) {
        return clamp(y, Math.round(_contentHeight * _scale), getViewportHeight());
    }

    private static int clamp(int position, int contentSize, int viewportSize) {
        if (contentSize <= viewportSize) {
            return contentSize == 0 ? 0 : -(viewportSize - contentSize) / 2;
        }
        return Math.max(0, Math.min(contentSize - viewportSize, position));
    }
}
