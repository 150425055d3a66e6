package pl.evdedex.metro.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;

/**
 * Media helpers shared by the audio overlays (OverlayFactory hands it to AudioOverlayView).
 */
@Singleton
public class MediaUtils {

    private static final String AUDIO_CHANNEL_ID = "audio";

    @Inject
    public MediaUtils() { }

    /** @return whether the app may play audio now */
    public boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        AudioManager audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        ((AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(listener);
    }

    /** The notification channel of audio playback, made on first use where channels exist. */
    public String getAudioNotificationChannelId() {
        if (Build.VERSION.SDK_INT >= 26) {
            Context context = MainApplication.getAppContext();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(AUDIO_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return AUDIO_CHANNEL_ID;
    }
}
