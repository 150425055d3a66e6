package pl.evdedex.metro.collectionview.model;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.analytics.OverlayTracker;
import pl.evdedex.metro.analytics.VideoOverlayTracker;
import pl.evdedex.metro.articlemodel.VideoOverlay;
import pl.evdedex.metro.content.overlays.CustomVideoView;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * Overlay view model for video overlays.
 *
 *
 */
public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {

    /**
     * Seek time and playing state are read and written under the base class locks. reset() returns
     * them to 0 and false.
     */
    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * This stays -1 until setFinishedSeekTime is called, and reset() leaves it untouched.
     */
    private int _finishedPlayingSeekTime = -1;

    /**
     * Field initializers run after super() returns, so _signalFactory has already been injected by
     * the base constructor.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.<CustomVideoView>createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.<Object>createSignal();

    private VideoOverlayTracker _tracker;

    /**
     * Constructs a VideoOverlayViewModel with the given VideoOverlay.
     *
     * @param overlay The VideoOverlay used for this view model.
     * @throws IllegalArgumentException If the argument overlay is null.
     */
    public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
        super(overlay, article);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = new VideoOverlayTracker(overlay, article);
    }

    /**
     * This signal is dispatched when the seek time was changed.
     *
     * @return Signal which dispatches when the seek time was changed.
     */
    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    /**
     * Updates the current seek time and dispatches the seek time changed signal if dispatchChange is YES.
     *
     * @param seekTime the new seek time
     * @param sender the view which sent the call
     * @param dispatchChange if dispatchChange is YES, this method will dispatch the seek time changed signal.
     */
    public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            this._seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }

        // The signal is dispatched after the write lock is released, so handlers run without it
        // held and getSeekTime already sees the new value.
        if(dispatchChange == DispatchChange.YES) {
            _seekTimeChangedSignal.dispatch(sender);
        }
    }

    /**
     * @return the current seek time of the view model.
     */
    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * This signal is dispatched when the playing state was changed.
     *
     * @return Signal which dispatches when the playing state was changed.
     */
    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    /**
     * Sets the current playing state and dispatches the playing changed signal if dispatchChange is YES.
     *
     * @param isPlaying the new playing state
     * @param sender the view which sent the call
     * @param dispatchChange if dispatchChange is YES, this method will dispatch the playing changed signal.
     */
    public void setPlaying(boolean isPlaying, Object sender, DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            _isPlaying = isPlaying;
        } finally {
            _writeLock.unlock();
        }

        // As in setSeekTime, the dispatch happens outside the lock.
        if(dispatchChange == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(sender);
        }
    }

    /**
     * @return true if the view model is currently playing the video
     */
    public boolean isPlaying(){
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * This is not guarded by the lock, unlike seek time and playing state.
     */
    public void setFinishedSeekTime(int seekTime) {
    	_finishedPlayingSeekTime = seekTime;
    }

    public int getFinishedSeekTime() {
    	return _finishedPlayingSeekTime;
    }

    /**
     * Resets the video overlay view models current seek time and the playing state.
     */
    public void reset() {
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
            // purposefully not resetting _finishedPlayingSeekTime
        }
        finally {
            _writeLock.unlock();
        }
    }

    public OverlayTracker getTracker() { return _tracker; }

}
