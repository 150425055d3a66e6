/*
 * Builds one StateView per state, stacked in one frame, and shows a single state by putting a
 * visibility blocker keyed by this view on every other state's lifecycle. The starting index comes
 * from the overlay data store, clamped to the last state, and every change writes the index back,
 * so a new view for the same overlay id opens on the same state. A tap advances one state with
 * wrap-around and stops any slideshow. Auto start posts the slideshow task, which advances through
 * showNextState and reposts itself while that returns true. Losing focus or visibility removes the
 * pending task.
 */
package pl.evdedex.metro.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import pl.evdedex.metro.articlemodel.MultiStateOverlay;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Shows one state of a multi-state overlay at a time; the others are hidden. A tap shows the next
 * state. With auto start the states play as a slideshow once the overlay is in focus, one per
 * slideshow interval, over and over if the overlay loops. The shown state is kept in the overlay
 * data store.
 */
public class MultiStateOverlayView extends FrameLayout implements IOverlayView, HasOnGestureListener {
    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _overlayData;
    private final ThreadUtils _threadUtils;
    private final OverlayLifecycleDelegate _lifecycle;
    private final List<StateView> _stateViews = new ArrayList<StateView>();
    /**
     * Built by the factory with this view, so that the task can call back into showNextState and
     * read the interval.
     */
    private final Runnable _slideshowTask;
    /**
     * Stays -1 until the constructor shows a state, and stays -1 when the overlay has no states.
     */
    private int _currentState = -1;

    private final Signal.Handler<ContentLifecycleDelegate> _lifecycleChangedHandler = new Signal.Handler<ContentLifecycleDelegate>() {
        @Override
        public void onDispatch(ContentLifecycleDelegate lifecycle) {
            if (!lifecycle.isFocused() || !lifecycle.isVisible()) {
                // Removing the task stops the slideshow until something posts it again.
                _threadUtils.removeUiThreadRunnable(_slideshowTask);
            }
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            _lifecycle.manuallyStart();
            _threadUtils.removeUiThreadRunnable(_slideshowTask);
            if (!_stateViews.isEmpty()) {
                // Wraps around whether or not the overlay loops: with 3 states, a tap on state 2
                // shows state 0.
                showState((_currentState + 1) % _stateViews.size());
            }
            return true;
        }
    };

    public MultiStateOverlayView(CollectionContext context, Article article, MultiStateOverlay overlay, IOverlayDataStore overlayMetadata,
                                 OverlayFactory overlayFactory, PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory,
                                 ThreadUtils threadUtils) {
        super(context.getActivity());
        _article = article;
        _overlay = overlay;
        _overlayData = overlayMetadata;
        _threadUtils = threadUtils;
        _slideshowTask = slideshowTaskFactory.create(this);
        _lifecycle = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), overlay.autoStart, 0, context, null, signalFactory) {
            @Override
            public void onAutoStart() {
                // The first advance comes one interval after the auto-start delay, so the saved or
                // first state stays up for that interval. For example, a delay of 500 and an
                // interval of 2000 show the next state at 2500 ms. A negative delay counts as
                // zero.
                _threadUtils.postOnUiThread(_slideshowTask, Math.max(0, _overlay.autoStartDelay) + _overlay.slideshowInterval, true);
            }
        };
        _lifecycle.getChangedSignal().add(_lifecycleChangedHandler);
        // Without bounds an empty rect at the origin is used, so the state overlays are placed at
        // their own coordinates.
        Rect bounds = overlay.bounds != null ? overlay.bounds : new Rect();
        for (MultiStateOverlay.State state : overlay.states) {
            StateView stateView = overlayFactory.createStateView(context, article, state, overlayMetadata);
            stateView.layoutOverlays(bounds);
            addView(stateView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _lifecycle.addChild(stateView.getContentLifecycle());
            _stateViews.add(stateView);
        }
        Object savedState = overlayMetadata.getOverlayData(overlay.id);
        if (!_stateViews.isEmpty()) {
            // A saved index past the end is clamped, so 5 with 3 states shows state 2. A saved
            // value that is not an Integer, or no saved value, starts at 0.
            showState(savedState instanceof Integer ? Math.min((Integer) savedState, _stateViews.size() - 1) : 0);
        }
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
    }

    /**
     * Every state other than index gets a blocker keyed by this view, and index has its blocker
     * removed, so this view leaves exactly one state unblocked.
     */
    private void showState(int index) {
        for (int i = 0; i < _stateViews.size(); i++) {
            if (i == index) {
                _stateViews.get(i).getContentLifecycle().removeVisibilityBlocker(this);
            } else {
                _stateViews.get(i).getContentLifecycle().addVisibilityBlocker(this);
            }
        }
        _currentState = index;
        // Saved on every change, so a later view of this overlay resumes on this state.
        _overlayData.setOverlayData(_overlay.id, index);
    }

    /** @return whether the slideshow goes on after this state */
    private boolean showNextState() {
        // Returns false without changing state when a non-looping slideshow is already at the end.
        // With 3 states and no loop, a call from state 0 shows 1 and returns true. A call from
        // state 1 shows 2 and returns false, so the task stops on the last state.
        int next = _currentState + 1;
        if (next >= _stateViews.size()) {
            if (!_overlay.loop) {
                return false;
            }
            next = 0;
        }
        showState(next);
        return _overlay.loop || next < _stateViews.size() - 1;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public MultiStateOverlayView getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getContentLifecycle() {
        return _lifecycle;
    }

    /** Makes the task that plays the slideshow, one state per run. */
    public static class PlaySlideshowTaskFactory {
        /**
         * Each run advances one state, and reposts itself one interval later only while
         * showNextState asks for more.
         */
        Runnable create(final MultiStateOverlayView view) {
            return new Runnable() {
                @Override
                public void run() {
                    if (view.showNextState()) {
                        view._threadUtils.postOnUiThread(this, view._overlay.slideshowInterval, true);
                    }
                }
            };
        }
    }
}
