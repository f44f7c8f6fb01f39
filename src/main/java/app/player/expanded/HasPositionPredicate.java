/*
 * Passes a segment Bundle only when it has the start-offset key; the value itself is not checked,
 * and a non-Bundle argument throws ClassCastException.
 */
package app.player.expanded;

import android.os.Bundle;

import app.episode.MediaSessionCallback;

import com.annimon.stream.function.Predicate;

/**
 * True for segment bundles that have a start offset.
 */
public final class HasPositionPredicate implements Predicate<Object> {

    public static final HasPositionPredicate INSTANCE = new HasPositionPredicate();

    @Override
    public boolean test(Object o) {
        return ((Bundle) o).containsKey(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
    }
}
