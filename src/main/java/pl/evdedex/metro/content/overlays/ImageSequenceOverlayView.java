/*
 * Plays an image sequence by decoding one frame file at a time on the view's own message queue.
 * play posts _nextFrameRunnable, which shows the next frame and reposts itself every 1000/fps ms;
 * without looping it stops on the last frame. An OverlayLifecycleDelegate drives playback: auto
 * start posts a delayed play, and losing focus or visibility pauses. When the load priority says
 * not to load, the frame bitmap is recycled; when loading is wanted again, the current frame is
 * decoded anew. A tap toggles play and pause, and first tells the lifecycle that the overlay was
 * started by hand.
 */
package pl.evdedex.metro.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.widget.ImageView;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.ImageSequenceOverlay;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.BitmapUtils;

/**
 * Plays a sequence of images at the overlay's frame rate, once or in a loop. A tap plays or pauses
 * it; with auto start it plays when it comes into focus. Each frame is decoded into the bitmap of
 * the one before.
 */
public class ImageSequenceOverlayView extends ImageView implements IOverlayView, HasOnGestureListener {
    /**
     * Injected from the application graph in the constructor, before the lifecycle delegate that
     * needs it is built.
     */
    @Inject SignalFactory _signalFactory;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final BitmapUtils _bitmapUtils;
    private final OverlayLifecycleDelegate _lifecycle;
    /**
     * The one decoded frame; the next decode tries to reuse its memory.
     */
    private Bitmap _frameBitmap = null;
    /**
     * Index of the last frame asked for by showFrame. It is kept while the bitmap is dropped, so a
     * reload shows the same frame.
     */
    private int _frame = 0;
    private boolean _isPlaying = false;

    private final Runnable _nextFrameRunnable = new Runnable() {
        @Override
        public void run() {
            // Past the last frame, a non-looping sequence stops and leaves the last frame shown,
            // while a looping one wraps. For example, with 5 images next goes from 4 to 5, which
            // becomes 0 when looping.
            int next = _frame + 1;
            if (next >= _overlay.images.size()) {
                if (!_overlay.loop) {
                    _isPlaying = false;
                    return;
                }
                next = 0;
            }
            showFrame(next);
            // The runnable reposts itself, so playback runs until pause removes it or a
            // non-looping sequence reaches its end.
            postDelayed(this, getFrameDuration());
        }
    };

    private final Runnable _playRunnable = new Runnable() {
        @Override
        public void run() {
            play();
        }
    };

    private final Signal.Handler<ContentLifecycleDelegate> _lifecycleChangedHandler = new Signal.Handler<ContentLifecycleDelegate>() {
        @Override
        public void onDispatch(ContentLifecycleDelegate lifecycle) {
            // Pausing here also cancels an auto-start play that has not yet run.
            if (!lifecycle.isFocused() || !lifecycle.isVisible()) {
                pause();
            }
            // When loading is not wanted, the frame is dropped to free its memory. When loading is
            // wanted and no bitmap is held, the current frame is decoded again.
            if (!lifecycle.getLoadPriority().shouldLoad()) {
                setImageDrawable(null);
                if (_frameBitmap != null) {
                    _frameBitmap.recycle();
                    _frameBitmap = null;
                }
            } else if (_frameBitmap == null) {
                showFrame(_frame);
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
            // Reported before the toggle, so a tap that pauses also counts as a manual start.
            _lifecycle.manuallyStart();
            if (_isPlaying) {
                pause();
            } else {
                play();
            }
            return true;
        }
    };

    public ImageSequenceOverlayView(CollectionContext context, Article article, ImageSequenceOverlay overlay, BitmapUtils bitmapUtils) {
        super(context.getActivity());
        _article = article;
        _overlay = overlay;
        _bitmapUtils = bitmapUtils;
        setScaleType(ScaleType.FIT_XY);
        // Injection must come before _signalFactory is passed to the delegate below, or the
        // delegate would get null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _lifecycle = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), overlay.autoStart, 0, context, null,
                _signalFactory) {
            @Override
            public void onAutoStart() {
                // A negative auto-start delay counts as zero.
                postDelayed(_playRunnable, Math.max(0, _overlay.autoStartDelay));
            }
        };
        _lifecycle.getChangedSignal().add(_lifecycleChangedHandler);
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
    }

    private void play() {
        // A sequence of zero or one images never plays, since there is no other frame to step to.
        if (!_isPlaying && _overlay.images.size() > 1) {
            _isPlaying = true;
            // Playing a non-looping sequence that has ended starts again from the first frame.
            if (_frame == _overlay.images.size() - 1 && !_overlay.loop) {
                showFrame(0);
            }
            postDelayed(_nextFrameRunnable, getFrameDuration());
        }
    }

    private void pause() {
        removeCallbacks(_playRunnable);
        removeCallbacks(_nextFrameRunnable);
        _isPlaying = false;
    }

    /**
     * A frame rate below 1 counts as 1, so there is no division by zero. For example, 24 fps gives
     * 1000/24 = 41 ms, and 0 fps gives 1000 ms.
     */
    private long getFrameDuration() {
        return 1000L / Math.max(1, _overlay.framesPerSecond);
    }

    private void showFrame(int frame) {
        // An out-of-range index is ignored, which also covers an empty image list.
        if (frame >= _overlay.images.size()) {
            return;
        }
        _frame = frame;
        String path = _overlay.images.get(frame).uri.getPath();
        Bitmap bitmap;
        try {
            // The options are built from the previous bitmap so that the decode can reuse its
            // memory. A frame that does not fit throws IllegalArgumentException and is decoded
            // again into a fresh bitmap.
            bitmap = BitmapFactory.decodeFile(path, _bitmapUtils.createOptionsToRecycle(_frameBitmap, 1));
        } catch (IllegalArgumentException e) {
            // The frame does not fit in the bitmap of the one before.
            bitmap = BitmapFactory.decodeFile(path, _bitmapUtils.createOptionsToRecycle(null, 1));
        }
        // A frame that cannot be decoded is logged and skipped, and the previous bitmap stays
        // shown, although _frame already holds the new index.
        if (bitmap == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Cannot decode frame %d of image sequence %s", frame, _overlay.id);
            return;
        }
        // The old bitmap is recycled only when the decode returned a different object; a reused
        // bitmap is the same object and must stay. Detaching it first keeps the view from drawing
        // a recycled bitmap.
        if (_frameBitmap != null && _frameBitmap != bitmap) {
            setImageDrawable(null);
            _frameBitmap.recycle();
        }
        _frameBitmap = bitmap;
        setImageBitmap(bitmap);
        invalidate();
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
    public ImageSequenceOverlayView getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getContentLifecycle() {
        return _lifecycle;
    }
}
