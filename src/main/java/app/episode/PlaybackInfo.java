package app.episode;

import org.threeten.bp.Instant;

/**
 * Playback details that the session connector keeps next to the player state.
 */
public final class PlaybackInfo {
    /**
     * When playback is due to stop, or null when no stop is scheduled.
     */
    public Instant loadTime;
}
