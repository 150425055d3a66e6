/*
 * Plays the overlay's audio source through a MediaPlayer that is opened on the executor and handed
 * back to the UI thread only if the lifecycle still says the content should load. Taps and the
 * notification's play/pause broadcast go through togglePlayback, and auto start calls play
 * directly. The lifecycle's changed signal pauses the clip when it is unfocused or hidden, and
 * releases it once loading is no longer wanted. Starting needs the audio focus; it then tells the
 * playback manager, marks the view activated and posts an ongoing notification, and pausing undoes
 * the first three. The player, the preparing flag and the receiver registration are the state
 * these paths share.
 */
package pl.evdedex.metro.content.overlays;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.concurrent.Executor;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.articlemodel.AudioOverlay;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.content.MediaPlaybackManager;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.image.BitmapFactory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.BitmapUtils;
import pl.evdedex.metro.utils.MediaUtils;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Plays an audio clip: a tap plays or pauses it, and with auto start it plays when it comes into
 * focus. It pauses when it loses the focus or the audio focus. While the clip is open a
 * notification shows the article's title and a play/pause button.
 */
public class AudioOverlayView extends ImageView implements IOverlayView, HasOnGestureListener, MediaPlaybackManager.Player,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Posting and cancelling both use this one id, so every audio overlay shares a single
     * notification and a newer post replaces an older one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Filled by the inject call in the constructor, before showNotification can need it.
     */
    @Inject OverlayFactory _overlayFactory;

    private final Article _article;
    private final AudioOverlay _overlay;
    private final Executor _executor;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final MediaPlaybackManager _mediaManager;
    private final OverlayLifecycleDelegate _lifecycle;
    /**
     * The notification button's intent and the receiver's filter both use this string, and the
     * package prefix keeps it apart from other apps' actions.
     */
    private final String _playPauseAction;
    /**
     * Null until a prepared player is accepted on the UI thread, and null again after release.
     */
    private MediaPlayer _player = null;
    /**
     * Volatile because the failure path clears it on the executor thread while the UI thread reads
     * and sets it; it stops a second prepare from starting while one is running.
     */
    private volatile boolean _isPreparing = false;
    /**
     * Keeps registration to one at a time; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean _isReceiverRegistered = false;

    private final BroadcastReceiver _playPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            togglePlayback();
        }
    };

    /**
     * Only pauses or releases here; regaining focus or visibility never resumes playback from this
     * handler.
     */
    private final Signal.Handler<ContentLifecycleDelegate> _lifecycleChangedHandler = new Signal.Handler<ContentLifecycleDelegate>() {
        @Override
        public void onDispatch(ContentLifecycleDelegate lifecycle) {
            if (!lifecycle.getLoadPriority().shouldLoad()) {
                release();
            } else if (!lifecycle.isFocused() || !lifecycle.isVisible()) {
                pause();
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
            togglePlayback();
            return true;
        }
    };

    public AudioOverlayView(CollectionContext context, Article article, AudioOverlay overlay, Executor executor, ThreadUtils threadUtils,
                            MediaUtils mediaUtils, MediaPlaybackManager mediaManager, BitmapFactory bitmapFactory, BitmapUtils bitmapUtils,
                            SignalFactory signalFactory) {
        super(context.getActivity());
        // Injection must run before any call to showNotification, which reads _overlayFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _executor = executor;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _mediaManager = mediaManager;
        _playPauseAction = getContext().getPackageName() + ".AUDIO_PLAY_PAUSE";
        setImageResource(R.drawable.audio_play_pause);
        setScaleType(ScaleType.FIT_CENTER);
        // onAutoStart is not assumed to run on the UI thread, so play, which touches the player
        // and the view, is posted there.
        _lifecycle = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), overlay.autoStart, overlay.autoStartDelay,
                context, executor, signalFactory) {
            @Override
            public void onAutoStart() {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play();
                    }
                });
            }
        };
        _lifecycle.getChangedSignal().add(_lifecycleChangedHandler);
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
    }

    /**
     * A tap while the clip is still being prepared lands in play, which then does nothing until
     * preparing ends.
     */
    private void togglePlayback() {
        if (_player != null && _player.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /** Opens the clip in the background the first time, then plays it. */
    private void play() {
        if (_player == null) {
            if (!_isPreparing) {
                // Set before the task is submitted, so a second tap in the meantime sees it and
                // starts no second player.
                _isPreparing = true;
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final MediaPlayer player = new MediaPlayer();
                        try {
                            player.setDataSource(getContext(), Uri.parse(_overlay.source));
                            // prepare blocks until the source is opened, which is why it runs on
                            // the executor and not the UI thread.
                            player.prepare();
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.OVERLAYS, e, "Cannot open audio %s", _overlay.source);
                            player.release();
                            // _player stays null, so the next play tries to open the source again.
                            _isPreparing = false;
                            return;
                        }
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _isPreparing = false;
                                // The content may have left every window while preparing; then the
                                // new player is released at once and _player stays null.
                                if (_lifecycle.getLoadPriority().shouldLoad()) {
                                    _player = player;
                                    _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            // At the end of the clip playback stops on its own, so
                                            // this does what pause does, but the player and the
                                            // notification are kept for the next play.
                                            _mediaManager.onPlaybackStopped(AudioOverlayView.this);
                                            _mediaUtils.abandonAudioFocus(AudioOverlayView.this);
                                            setActivated(false);
                                        }
                                    });
                                    // _player is now set, so this call takes the start path below.
                                    play();
                                } else {
                                    player.release();
                                }
                            }
                        });
                    }
                });
            }
            return;
        }
        // If the audio focus is refused, nothing starts and nothing else changes.
        if (!_player.isPlaying() && _mediaUtils.requestAudioFocus(this)) {
            _mediaManager.onPlaybackStarted(this);
            _player.start();
            setActivated(true);
            // Posted on every start; the same id makes it replace the notification already shown.
            showNotification();
        }
    }

    private void pause() {
        // Does nothing unless playing, so repeated pauses from the lifecycle, focus loss and
        // stopPlayback never abandon the audio focus twice.
        if (_player != null && _player.isPlaying()) {
            _player.pause();
            _mediaManager.onPlaybackStopped(this);
            _mediaUtils.abandonAudioFocus(this);
            setActivated(false);
        }
    }

    private void release() {
        if (_player != null) {
            // Pausing first tells the manager and gives back the audio focus before the player
            // goes away.
            pause();
            _player.release();
            _player = null;
            ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            if (_isReceiverRegistered) {
                getContext().unregisterReceiver(_playPauseReceiver);
                _isReceiverRegistered = false;
            }
        }
    }

    private void showNotification() {
        Context context = getContext();
        RemoteViews views = _overlayFactory.getViewForAudioNotification();
        views.setTextViewText(R.id.audio_notification_title, _article.getTitle());
        Intent intent = new Intent(_playPauseAction).setPackage(context.getPackageName());
        views.setOnClickPendingIntent(R.id.audio_notification_button,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (!_isReceiverRegistered) {
            _isReceiverRegistered = true;
            // From API 33 the receiver can be marked not exported, so other apps cannot send it
            // the play/pause action.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(_playPauseReceiver, new IntentFilter(_playPauseAction), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(_playPauseReceiver, new IntentFilter(_playPauseAction));
            }
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
                _overlayFactory.getBuilderForAudioNotification(context)
                        .setSmallIcon(R.drawable.audio_play_pause)
                        .setContent(views)
                        .setChannelId(_mediaUtils.getAudioNotificationChannelId())
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Audio focus losses are negative, for example AUDIOFOCUS_LOSS_TRANSIENT is -2, so every
        // kind of loss pauses, even one where ducking would be allowed; a gain never resumes.
        if (focusChange < 0) {
            pause();
        }
    }

    @Override
    public void stopPlayback() {
        // The playback manager may call this off the UI thread, so the pause is posted there.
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
        return _overlay;
    }

    @Override
    public AudioOverlayView getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getContentLifecycle() {
        return _lifecycle;
    }
}
