/*
 * Adds video media tracking to OverlayTracker. A state machine sends VideoStart, VideoStop,
 * VideoPause and VideoResume through trackMedia with the shared _mediaMetrics map. The first
 * trackVideoStart creates the MediaSettings. Stop, pause and resume only log a warning until that
 * key exists. Each transition is checked and applied under _videoPlayStateLock, so repeated calls
 * in the same state send nothing. An AtomicBoolean makes overlay start and stop events alternate.
 */
package pl.evdedex.metro.analytics;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;

/**
 * An override of the OverlayTracker meant to record the playstate of video audio to be sent to the
 * MediaAnalytics API.
 */
public class VideoOverlayTracker extends OverlayTracker
{
    /**
     * A concurrent map, because the mediaSettings check in the stop, pause and resume methods
     * reads it outside the lock.
     */
    protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<String, Object>();
    /**
     * Read and written only while holding _videoPlayStateLock.
     */
    private VideoPlayState _videoPlayState = VideoPlayState.UNINITIALIZED;
    private final Object _videoPlayStateLock = new Object();
    private AtomicBoolean _isOverlayStarted = new AtomicBoolean(false);

    public VideoOverlayTracker(Overlay overlay, Article article)
    {
        super(overlay, article);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void trackStart(boolean isAutoplay)
    {
        // Only the first start after construction or after a stop gets through; two trackStart
        // calls in a row send one OverlayStart.
        if (_isOverlayStarted.compareAndSet(false, true))
        {
            super.trackStart(isAutoplay);
        }
    }

    @Override
    public void trackStop()
    {
        // A stop without a matching start sends nothing.
        if (_isOverlayStarted.compareAndSet(true, false))
        {
            super.trackStop();
        }
    }

    public void trackVideoStart(int duration, int progress)
    {
        synchronized(_videoPlayStateLock)
        {
            // The state leaves UNINITIALIZED only through the PLAYING assignment below, so
            // settings are built on the first start only.
            if (_videoPlayState == VideoPlayState.UNINITIALIZED)
            {
                initializeMediaSettings(duration);
            }

            // A start while PLAYING is ignored, but a start from PAUSED or STOPPED sends
            // VideoStart again.
            if (_videoPlayState != VideoPlayState.PLAYING)
            {
                // Progress arrives in milliseconds and is rounded up to whole seconds as a Double;
                // for example 12345 ms becomes 13.0.
                _mediaMetrics.put("progress", Math.ceil(progress / 1000D));
                _tracker.trackMedia("VideoStart", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    public void trackVideoStop(int progress)
    {
        // The mediaSettings key is only added by initializeMediaSettings, so this check shows that
        // trackVideoStart has run.
        if (!_mediaMetrics.containsKey("mediaSettings"))
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
        }
        else
        {
            synchronized (_videoPlayStateLock)
            {
                // A stop from PLAYING or PAUSED is sent, and later stops are ignored until the
                // video plays again.
                if (_videoPlayState != VideoPlayState.STOPPED)
                {
                    _mediaMetrics.put("progress", Math.ceil(progress / 1000D));
                    _tracker.trackMedia("VideoStop", _mediaMetrics);
                    _videoPlayState = VideoPlayState.STOPPED;
                }
            }
        }
    }

    public void trackVideoPause(int progress)
    {
        if (!_mediaMetrics.containsKey("mediaSettings"))
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
        }
        else
        {
            synchronized (_videoPlayStateLock)
            {
                // Pausing a stopped video is ignored, so the state cannot move from STOPPED to
                // PAUSED.
                if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED)
                {
                    _mediaMetrics.put("progress", Math.ceil(progress / 1000D));
                    _tracker.trackMedia("VideoPause", _mediaMetrics);
                    _videoPlayState = VideoPlayState.PAUSED;
                }
            }
        }
    }

    public void trackVideoResume(int progress)
    {
        if (!_mediaMetrics.containsKey("mediaSettings"))
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
        }
        else
        {
            synchronized (_videoPlayStateLock)
            {
                // A resume from PAUSED or STOPPED sends VideoResume and goes back to PLAYING.
                if (_videoPlayState != VideoPlayState.PLAYING)
                {
                    _mediaMetrics.put("progress", Math.ceil(progress / 1000D));
                    _tracker.trackMedia("VideoResume", _mediaMetrics);
                    _videoPlayState = VideoPlayState.PLAYING;
                }
            }
        }
    }

    public enum VideoPlayState
    {
        UNINITIALIZED,
        PLAYING,
        PAUSED,
        STOPPED
    }

    private void initializeMediaSettings(int duration)
    {
        if (!_mediaMetrics.containsKey("mediaSettings"))
        {
            // The overlay's "id" value becomes the media name; the cast requires it to be a
            // String.
            String videoName = (String) _overlayMetrics.getData("id");
            // The duration in milliseconds is floored to whole seconds; for example 90500 ms
            // becomes 90.0.
            final MediaSettings mediaSettings = Media.settingsWith(videoName, Math.floor(duration / 1000D), "Android Native Player", "Android Native Player Id");
            mediaSettings.milestones = "25,50,75";
            mediaSettings.segmentByMilestones = true;
            mediaSettings.completeCloseOffsetThreshold = 2;
            _mediaMetrics.put("videoName", videoName);
            _mediaMetrics.put("mediaSettings", mediaSettings);
        }
        else
        {
            // A repeat call keeps the existing settings and only logs.
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once");
        }
    }
}
