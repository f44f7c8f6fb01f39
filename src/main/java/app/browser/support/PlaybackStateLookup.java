package app.browser.support;

import android.util.Pair;

import app.util2.PlaybackState;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import java.util.List;

import com.google.android.exoplayer2.metadata.id3.ApicFrame;

import com.annimon.stream.function.Function;

/**
 * Pairs a snapshot with the index of its {@link PlaybackState} in the supported cover types,
 * else returning null when the state code matches no {@link PlaybackState}.
 */
public final class PlaybackStateLookup implements Function<ApicFrame, Pair<Integer, ApicFrame>> {
    public static final PlaybackStateLookup INSTANCE = new PlaybackStateLookup();

    public PlaybackStateLookup() {
    }

    @Override
    public Pair<Integer, ApicFrame> apply(ApicFrame snapshot) {
        final String TAG = PlayerMediaBrowserService.TAG;

        try {
            final List<PlaybackState> supportedCovers = PlayerMediaBrowserService.SUPPORTED_COVER_TYPES;
            final int stateCode = snapshot.pictureType;
            // Linear search by numeric code; the first PlaybackState with a matching code wins.
            for (PlaybackState allTypes : PlaybackState.values()) {
                if (allTypes.code == stateCode) {
                    // A state missing from SUPPORTED_COVER_TYPES still returns a pair, with
                    // position -1 from indexOf.
                    final int position = supportedCovers.indexOf(allTypes);
                    return Pair.create(position, snapshot);
                }
            }
            // This is thrown only to reach the catch below, so an unknown code yields null, as any
            // IllegalArgumentException in the loop does.
            throw new IllegalArgumentException();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
