/*
 * Checks whether an object, cast to a Bundle, holds a start-offset long; an argument that is not a
 * Bundle throws ClassCastException.
 */
package app.nowplaying.player;

import android.os.Bundle;

import app.episode.MediaSessionCallback;
import app.util.AppHelpers;

import com.annimon.stream.function.Predicate;

public final class BundleKeyPredicate implements Predicate {

    /**
     * It keeps no state, so one shared instance serves every caller.
     */
    public final static BundleKeyPredicate INSTANCE = new BundleKeyPredicate();

    @Override
    public boolean test(Object obj) {
        // must have a start entry
        return AppHelpers.getBundleLong((Bundle)obj, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET)!=null;
    }
}
