package pl.evdedex.metro.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import pl.evdedex.metro.analytics.VideoOverlayTracker;
import pl.evdedex.metro.collectionview.model.AbstractContentViewModel;
import pl.evdedex.metro.collectionview.model.VideoOverlayViewModel;
import pl.evdedex.metro.signal.Signal;

/**
 * A video view kept in step with its view model: what it plays and where it is are written to the
 * model, and play, pause and seeks asked of the model by others are carried out. Its playback goes
 * to the model's tracker, times in milliseconds.
 */
public class CustomVideoView extends VideoView {
    private final VideoOverlayViewModel _viewModel;
    private final VideoOverlayTracker _tracker;
    /** Set by a pause and cleared by a play or the end: a play after a pause resumes the video. */
    private boolean _isPaused = false;

    private final Signal.Handler<CustomVideoView> _seekTimeChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView sender) {
            if (sender != CustomVideoView.this) {
                CustomVideoView.super.seekTo(_viewModel.getSeekTime());
            }
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object sender) {
            if (sender != CustomVideoView.this) {
                if (_viewModel.isPlaying()) {
                    CustomVideoView.super.start();
                } else {
                    CustomVideoView.super.pause();
                }
            }
        }
    };

    public CustomVideoView(Context context, VideoOverlayViewModel viewModel) {
        super(context);
        _viewModel = viewModel;
        _tracker = (VideoOverlayTracker) viewModel.getTracker();
        _viewModel.getSeekTimeChangedSignal().add(_seekTimeChangedHandler);
        _viewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                _viewModel.setFinishedSeekTime(getDuration());
                _isPaused = false;
                _tracker.trackVideoStop(_viewModel.getFinishedSeekTime());
                _viewModel.reset();
                _viewModel.setPlaying(false, CustomVideoView.this, AbstractContentViewModel.DispatchChange.YES);
            }
        });
    }

    @Override
    public void start() {
        super.start();
        if (_isPaused) {
            _tracker.trackVideoResume(getCurrentPosition());
        } else {
            _tracker.trackVideoStart(getDuration(), getCurrentPosition());
        }
        _isPaused = false;
        _viewModel.setPlaying(true, this, AbstractContentViewModel.DispatchChange.YES);
    }

    @Override
    public void pause() {
        super.pause();
        _isPaused = true;
        _tracker.trackVideoPause(getCurrentPosition());
        _viewModel.setSeekTime(getCurrentPosition(), this, AbstractContentViewModel.DispatchChange.NO);
        _viewModel.setPlaying(false, this, AbstractContentViewModel.DispatchChange.YES);
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
        _viewModel.setSeekTime(msec, this, AbstractContentViewModel.DispatchChange.YES);
    }

    /** Keeps the position in the model and lets the video go. */
    public void release() {
        if (isPlaying()) {
            pause();
        }
        _viewModel.getSeekTimeChangedSignal().remove(_seekTimeChangedHandler);
        _viewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
        stopPlayback();
    }
}
