/*
 * Shows one video overlay as a CustomVideoView child that exists only between load and unload,
 * which the lifecycle delegate's changes decide. Lifecycle changes drive load, unload and pause,
 * while taps and the delegate's auto-start drive play. play and pause keep three things in step:
 * the view's playing state, the MediaPlaybackManager (told of each start and stop) and the view
 * model's tracker (one trackStart per start, one trackStop per stop). The manager can end playback
 * through stopPlayback, which pauses on the UI thread.
 */
package pl.evdedex.metro.content.overlays;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.articlemodel.VideoOverlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.collectionview.model.VideoOverlayViewModel;
import pl.evdedex.metro.content.MediaPlaybackManager;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Plays a video overlay inline. The video is opened while the overlay is in view or near it, at
 * the position its view model kept; a tap plays or pauses it, it may start by itself when it comes
 * into focus, and it pauses when it loses the focus.
 */
public class VideoOverlayView extends FrameLayout implements IOverlayView, HasOnGestureListener, MediaPlaybackManager.Player {
    /**
     * Filled by the injection call in the constructor, so nothing may use them before that call
     * returns.
     */
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject MediaPlaybackManager _mediaManager;

    private final Article _article;
    private final VideoOverlayViewModel _viewModel;
    private final OverlayLifecycleDelegate _lifecycle;
    /**
     * Null while unloaded. load creates it and unload releases and clears it, so each use outside
     * play checks for null first.
     */
    private CustomVideoView _videoView = null;

    private final Signal.Handler<ContentLifecycleDelegate> _lifecycleChangedHandler = new Signal.Handler<ContentLifecycleDelegate>() {
        @Override
        public void onDispatch(ContentLifecycleDelegate lifecycle) {
            // Outside the load window the video is released. Inside it, the video is made ready
            // but paused as soon as the overlay loses focus or leaves the screen, so a video that
            // scrolls away does not keep playing.
            if (!lifecycle.getLoadPriority().shouldLoad()) {
                unload();
            } else {
                load();
                if (!lifecycle.isFocused() || !lifecycle.isVisible()) {
                    pause();
                }
            }
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returns true for every down event, claiming each touch on the overlay.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The delegate hears of the manual start before the toggle, whichever way the toggle
            // goes. A playing video pauses; anything else plays, including the case with no view
            // yet, which play creates.
            _lifecycle.manuallyStart();
            if (_videoView != null && _videoView.isPlaying()) {
                pause();
            } else {
                play(false);
            }
            return true;
        }
    };

    public VideoOverlayView(CollectionContext context, Article article, VideoOverlayViewModel viewModel, SignalFactory signalFactory) {
        super(context.getActivity());
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _viewModel = viewModel;
        VideoOverlay overlay = viewModel.model;
        // The delegate gets the overlay's autoStart flag and delay. When it fires onAutoStart,
        // play(true) is run through the UI thread so the view and media player are only touched
        // there.
        _lifecycle = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), overlay.autoStart, overlay.autoStartDelay,
                context, _executor, signalFactory) {
            @Override
            public void onAutoStart() {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play(true);
                    }
                });
            }
        };
        // From here on every lifecycle change reaches _lifecycleChangedHandler.
        _lifecycle.getChangedSignal().add(_lifecycleChangedHandler);
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
    }

    private void load() {
        // Does nothing when a view already exists, so repeated calls keep the current playback.
        if (_videoView == null) {
            _videoView = new CustomVideoView(getContext(), _viewModel);
            addView(_videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Looping is set on the MediaPlayer, which the listener receives once the
                    // video is prepared.
                    mediaPlayer.setLooping(_viewModel.model.loop);
                }
            });
            _videoView.setVideoURI(Uri.parse(_viewModel.model.source));
            // Starts at the view model's seek time rather than at zero.
            _videoView.seekTo(_viewModel.getSeekTime());
        }
    }

    private void unload() {
        if (_videoView != null) {
            // Pausing first sends the stop to the manager and the tracker before the player is
            // released and dropped.
            pause();
            _videoView.release();
            removeView(_videoView);
            _videoView = null;
        }
    }

    private void play(boolean isAutoplay) {
        // load guarantees _videoView is set, so no null check follows. A video that is already
        // playing is left alone, so start and trackStart are not repeated.
        load();
        if (!_videoView.isPlaying()) {
            _mediaManager.onPlaybackStarted(this);
            _videoView.start();
            _viewModel.getTracker().trackStart(isAutoplay);
        }
    }

    private void pause() {
        // Only a playing video is paused, so onPlaybackStopped and trackStop each follow one
        // earlier start.
        if (_videoView != null && _videoView.isPlaying()) {
            _videoView.pause();
            _mediaManager.onPlaybackStopped(this);
            _viewModel.getTracker().trackStop();
        }
    }

    @Override
    public void stopPlayback() {
        // Whatever thread calls this, the pause itself runs on the UI thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pause();
            }
        });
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
        return _viewModel.model;
    }

    @Override
    public VideoOverlayView getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getContentLifecycle() {
        return _lifecycle;
    }
}
