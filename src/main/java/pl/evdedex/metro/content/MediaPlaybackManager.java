package pl.evdedex.metro.content;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Lets one piece of media play at a time: a player that starts stops the one playing before, and
 * moving the focus to another entity stops whatever plays.
 */
@Singleton
public class MediaPlaybackManager {

    public interface Player {
        void stopPlayback();
    }

    private Player _current;

    @Inject
    public MediaPlaybackManager() {
    }

    public void onPlaybackStarted(Player player) {
        Player previous;
        synchronized (this) {
            previous = _current;
            _current = player;
        }
        if (previous != null && previous != player) {
            previous.stopPlayback();
        }
    }

    public synchronized void onPlaybackStopped(Player player) {
        if (_current == player) {
            _current = null;
        }
    }

    public void onFocusEntityChanged() {
        Player current;
        synchronized (this) {
            current = _current;
            _current = null;
        }
        if (current != null) {
            current.stopPlayback();
        }
    }
}
