package pl.evdedex.metro.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.utils.UiUtils;

/**
 * Routes the gestures DpsGestureDetector finds to the views under the touch. On each down the
 * chain is built from the root: the gesture listeners of the topmost views under the point,
 * innermost first, then the external listener. Scale gestures go to the HasOnScaleGestureListener
 * views found on the same walk. The external listener sees the down first; when it
 * consumes it, the rest of the gesture is its alone.
 */
@Singleton
public class DpsGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    private View _root = null;
    private OnGestureListener _externalListener = null;

    private final List<OnGestureListener> _chain = new ArrayList<>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleChain = new ArrayList<>();
    private ScaleGestureDetector.OnScaleGestureListener _activeScaleListener = null;

    // Sub-pixel scroll distances carried over to the next scroll event.
    private float _remainderX = 0;
    private float _remainderY = 0;

    private final int[] _location = new int[2];

    @Inject
    public DpsGestureListener() {
    }

    public void setRoot(View root) {
        _root = root;
    }

    public void setExternalOnGestureListener(OnGestureListener listener) {
        _externalListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        _chain.clear();
        _scaleChain.clear();
        _activeScaleListener = null;
        _remainderX = 0;
        _remainderY = 0;

        if (_externalListener != null && _externalListener.onDown(e)) {
            _chain.add(_externalListener);
            return true;
        }

        if (_root != null) {
            collect(_root, e.getRawX(), e.getRawY());
        }

        boolean consumed = false;
        for (OnGestureListener listener : _chain) {
            consumed |= listener.onDown(e);
        }
        if (_externalListener != null) {
            _chain.add(_externalListener);
        }
        return consumed;
    }

    /**
     * Adds the listeners of view and of its topmost child under the point that has any, innermost
     * first. Returns whether any were added.
     */
    private boolean collect(View view, float x, float y) {
        boolean visible = view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
        if (!visible) {
            return false;
        }
        if (!UiUtils.isOnScreenAt(view, _location, x, y)) {
            return false;
        }

        boolean added = false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0 && !added; i--) {
                added = collect(group.getChildAt(i), x, y);
            }
        }
        if (view instanceof HasOnScaleGestureListener) {
            _scaleChain.add(((HasOnScaleGestureListener) view).getOnScaleGestureListener());
            added = true;
        }
        if (view instanceof HasOnGestureListener) {
            _chain.add(((HasOnGestureListener) view).getOnGestureListener());
            added = true;
        } else if (view instanceof OnGestureListener) {
            _chain.add((OnGestureListener) view);
            added = true;
        }
        return added;
    }

    /**
     * Called by DpsGestureDetector when the last pointer lifts. Every listener in the chain hears it.
     */
    public boolean onUp(MotionEvent e) {
        boolean consumed = false;
        for (OnGestureListener listener : _chain) {
            consumed |= listener.onUp(e);
        }
        return consumed;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : _chain) {
            listener.onShowPress(e);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener listener : _chain) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener listener : _chain) {
            if (listener.onSingleTapUp(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        for (OnGestureListener listener : _chain) {
            if (listener instanceof OnGestureListener.SimpleOnGestureListener
                    && ((OnGestureListener.SimpleOnGestureListener) listener).onSingleTapConfirmed(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        for (OnGestureListener listener : _chain) {
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each listener in turn may take part of what the listeners before it passed on; those
     * listeners may then limit the part it scrolls.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        _remainderX += distanceX;
        _remainderY += distanceY;
        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D((int) _remainderX, (int) _remainderY);
        _remainderX -= remaining.x;
        _remainderY -= remaining.y;

        boolean scrolled = false;
        for (int i = 0; i < _chain.size() && (remaining.x != 0 || remaining.y != 0); i++) {
            OnGestureListener listener = _chain.get(i);
            OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(remaining);
            if (descriptor != null) {
                OnGestureListener.Vector2D scroll = descriptor.consumed;
                for (int j = 0; j < i; j++) {
                    scroll = _chain.get(j).allowScroll(scroll);
                }
                listener.doScroll(remaining, scroll, descriptor);
                remaining = descriptor.delta;
                scrolled = true;
            }
        }
        return scrolled;
    }

    /**
     * A pinch cancels the gesture for the chain and goes to the first scale listener that takes it.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        for (OnGestureListener listener : _chain) {
            listener.onCancel();
        }
        for (ScaleGestureDetector.OnScaleGestureListener listener : _scaleChain) {
            if (listener.onScaleBegin(detector)) {
                _activeScaleListener = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _activeScaleListener != null && _activeScaleListener.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_activeScaleListener != null) {
            _activeScaleListener.onScaleEnd(detector);
            _activeScaleListener = null;
        }
    }
}
