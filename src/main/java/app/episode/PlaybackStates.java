/*
 * Defines the string keys of the extras and commands the playback service puts in or reads from
 * its playback state, and yes-or-no tests over PlaybackStateCompat state codes. Every key is built
 * at class initialisation by extra or action, which put the prefix from IntentKeys in front of a
 * short name. The tests sort a state code into playing, stopped or loading, and these groups
 * overlap in ways the comments below spell out.
 */
package app.episode;

import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import app.constants.IntentKeys;

/**
 * The extras the playback service puts into its playback state, the commands that change them,
 * and predicates over the state codes.
 */
public final class PlaybackStates {

    /**
     * Player flags, kept as an EnumSet under {@link #EXTRA_PLAYER_FLAGS}.
     */
    public enum Flag {
        PLAY_WHEN_READY,
        LOADING
    }

    /**
     * Every key below is built when the class loads, so changing the prefix in IntentKeys renames
     * every key built here at once.
     */
    public static final String EXTRA_PLAYER_FLAGS = extra("PLAYER_FLAGS");
    public static final String EXTRA_STATE_CODE = extra("STATE_CODE");
    /**
     * Duration of the current item in milliseconds, -9223372036854775807 when unknown.
     */
    public static final String EXTRA_DURATION = extra("DURATION");
    public static final String EXTRA_SEEK_BACK_DURATION = extra("SEEK_BACK_DURATION");
    public static final String EXTRA_SEEK_FORWARD_DURATION = extra("SEEK_FORWARD_DURATION");
    public static final String EXTRA_SPEED = extra("SPEED");
    /**
     * End of the sleep timer in epoch seconds; absent while no timer is set.
     */
    public static final String EXTRA_SLEEP_TIMER_END = extra("SLEEP_TIMER_END");

    /**
     * Sets the sleep timer to the Instant in {@link #EXTRA_SLEEP_TIME}, or cancels it when that is
     * null.
     */
    public static final String COMMAND_SET_SLEEP_TIMER = action("SET_SLEEP_TIMER");
    public static final String EXTRA_SLEEP_TIME = extra("SLEEP_TIME");
    /**
     * Sets the playback speed to the float in {@link #EXTRA_SPEED}, or back to normal without it.
     */
    public static final String COMMAND_SET_SPEED = action("SET_SPEED");

    /**
     * Joins IntentKeys.extraKey and name with a dot: for name "SPEED" the result is extraKey
     * followed by ".SPEED".
     */
    public static String extra(String name) {
        return TextUtils.join(".", new String[]{IntentKeys.extraKey, name});
    }

    /**
     * Same as extra, but with IntentKeys.actionKey as the prefix, so commands and extras never
     * share a key for the same name.
     */
    public static String action(String name) {
        return TextUtils.join(".", new String[]{IntentKeys.actionKey, name});
    }

    /**
     * Transitional states such as buffering, connecting, seeking and skipping count as playing;
     * STATE_PAUSED is not among them, so a paused player is neither playing nor stopped.
     */
    public static boolean isPlaying(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
            default:
                return false;
        }
    }

    /**
     * Gives the same answer as isPlaying for every state code.
     */
    public static boolean isPlaybackActive(int state) {
        return isPlaying(state);
    }

    /**
     * Only NONE, STOPPED and ERROR count as stopped; PAUSED and the playing states all return
     * false.
     */
    public static boolean isStopped(int state) {
        return state == PlaybackStateCompat.STATE_NONE
                || state == PlaybackStateCompat.STATE_STOPPED
                || state == PlaybackStateCompat.STATE_ERROR;
    }

    /**
     * Gives the same answer as isStopped for every state code.
     */
    public static boolean isInactive(int state) {
        return isStopped(state);
    }

    /**
     * Both states that count as loading also make isPlaying true, so a loading player is also
     * reported as playing.
     */
    public static boolean isLoading(int state) {
        return state == PlaybackStateCompat.STATE_CONNECTING
                || state == PlaybackStateCompat.STATE_BUFFERING;
    }
}
