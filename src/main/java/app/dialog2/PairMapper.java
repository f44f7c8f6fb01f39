/*
 * Turns a playback source into a pair of its player type and its current playback state code. A
 * MediaSessionBridge maps to CAST and a MediaControllerCompat to SESSION, each read through
 * getPlaybackState().getState().
 */
package app.dialog2;

import android.support.v4.media.session.MediaControllerCompat;
import android.util.Pair;

import app.cast.MediaSessionBridge;
import com.annimon.stream.function.Function;

public final class PairMapper implements Function {
    public static final PairMapper INSTANCE = new PairMapper();

    @Override
    public final Object apply(Object callback) {
        Pair<PlaybackController.PlayerType, Integer> apply;

        if (callback instanceof MediaSessionBridge) {
            MediaSessionBridge instance = (MediaSessionBridge) callback;

            apply = Pair.create(PlaybackController.PlayerType.CAST, instance.getPlaybackState().getState());
        } else if (callback instanceof MediaControllerCompat) {
            MediaControllerCompat instance = (MediaControllerCompat) callback;

            apply = Pair.create(PlaybackController.PlayerType.SESSION, instance.getPlaybackState().getState());
        } else {
            // Any other object, including null, throws.
            throw new IllegalStateException();
        }
        return apply;
    }
}
