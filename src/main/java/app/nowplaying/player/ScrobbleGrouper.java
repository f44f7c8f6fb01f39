/*
 * Indexed stream function that copies each segment Bundle and stamps the copy with its index in
 * the list. Writing into a copy leaves the caller's bundle without the position key; the first
 * segment gets 0.
 */
package app.nowplaying.player;

import android.os.Bundle;

import app.episode.MediaSessionCallback;

import com.annimon.stream.function.IndexedFunction;

/**
 * Copies a segment bundle with its position set to its index in the list at hand.
 */
public final class ScrobbleGrouper implements IndexedFunction<Bundle, Bundle> {

    public static final ScrobbleGrouper INSTANCE = new ScrobbleGrouper();

    @Override
    public Bundle apply(int index, Bundle segment) {
        Bundle copy = new Bundle(segment);
        copy.putInt(MediaSessionCallback.SEGMENTS_POSITION, index);
        return copy;
    }
}
