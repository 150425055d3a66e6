package pl.evdedex.metro.content.delegates;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.evdedex.metro.collectionview.controller.WindowLocation;
import pl.evdedex.metro.content.LoadPriority;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * Keeps the lifecycle state, focus and visibility blockers of one piece of content and dispatches
 * its changed signal whenever one of them changes; the content loads and unloads from that. The
 * state is null while the content is outside every lifecycle window. A blocked content's view is
 * hidden. Every call is passed on to the delegates of the content's children.
 */
public class ContentLifecycleDelegate {
    protected final IContentLifecycle _content;
    protected final LoadPriority.ContentType _contentType;
    protected IContentLifecycle.LifecycleState _state = null;
    protected boolean _isFocused = false;
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    private int _subPriority = 0;
    private final List<ContentLifecycleDelegate> _children = new ArrayList<ContentLifecycleDelegate>();
    private final SignalFactory.SignalImpl<ContentLifecycleDelegate> _changedSignal;

    public ContentLifecycleDelegate(IContentLifecycle content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;
        _changedSignal = signalFactory.createSignal();
    }

    /** The child gets the calls this delegate gets from now on. */
    public void addChild(ContentLifecycleDelegate child) {
        _children.add(child);
    }

    public Signal<ContentLifecycleDelegate> getChangedSignal() {
        return _changedSignal;
    }

    public boolean isFocused() {
        return _isFocused;
    }

    public boolean isVisible() {
        return _visibilityBlockers.isEmpty();
    }

    public LoadPriority getLoadPriority() {
        return new LoadPriority(_contentType, _state, _subPriority);
    }

    public void onInView() {
        setState(IContentLifecycle.LifecycleState.IN_VIEW, 0);
        for (ContentLifecycleDelegate child : new ArrayList<ContentLifecycleDelegate>(_children)) {
            child.onInView();
        }
    }

    public void onNear(int subPriority, WindowLocation location) {
        setState(IContentLifecycle.LifecycleState.NEAR, subPriority);
        for (ContentLifecycleDelegate child : new ArrayList<ContentLifecycleDelegate>(_children)) {
            child.onNear(subPriority, location);
        }
    }

    public void onFar(int subPriority, WindowLocation location) {
        setState(IContentLifecycle.LifecycleState.FAR, subPriority);
        for (ContentLifecycleDelegate child : new ArrayList<ContentLifecycleDelegate>(_children)) {
            child.onFar(subPriority, location);
        }
    }

    /** The content has left every lifecycle window and must drop what it loaded. */
    public void onExitFar() {
        _isFocused = false;
        setState(null, 0);
        for (ContentLifecycleDelegate child : new ArrayList<ContentLifecycleDelegate>(_children)) {
            child.onExitFar();
        }
    }

    public void onFocus() {
        if (!_isFocused) {
            _isFocused = true;
            _changedSignal.dispatch(this);
        }
        for (ContentLifecycleDelegate child : new ArrayList<ContentLifecycleDelegate>(_children)) {
            child.onFocus();
        }
    }

    public void onUnfocus() {
        if (_isFocused) {
            _isFocused = false;
            _changedSignal.dispatch(this);
        }
        for (ContentLifecycleDelegate child : new ArrayList<ContentLifecycleDelegate>(_children)) {
            child.onUnfocus();
        }
    }

    /** @return whether the content was visible and is now hidden */
    public boolean addVisibilityBlocker(Object blocker) {
        for (ContentLifecycleDelegate child : new ArrayList<ContentLifecycleDelegate>(_children)) {
            child.addVisibilityBlocker(blocker);
        }
        boolean wasVisible = _visibilityBlockers.isEmpty();
        if (_visibilityBlockers.add(blocker) && wasVisible) {
            _content.getView().setVisibility(View.INVISIBLE);
            _changedSignal.dispatch(this);
            return true;
        }
        return false;
    }

    /** @return whether the last blocker was removed and the content is visible again */
    public boolean removeVisibilityBlocker(Object blocker) {
        for (ContentLifecycleDelegate child : new ArrayList<ContentLifecycleDelegate>(_children)) {
            child.removeVisibilityBlocker(blocker);
        }
        if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty()) {
            _content.getView().setVisibility(View.VISIBLE);
            _changedSignal.dispatch(this);
            return true;
        }
        return false;
    }

    private void setState(IContentLifecycle.LifecycleState state, int subPriority) {
        _subPriority = subPriority;
        if (_state != state) {
            _state = state;
            _changedSignal.dispatch(this);
        }
    }
}
