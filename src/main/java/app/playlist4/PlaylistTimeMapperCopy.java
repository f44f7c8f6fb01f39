/*
 * Converts an entry id into an adapter position through the owning fragment's current adapter,
 * calling findPositionById with 0 as the second argument.
 */
package app.playlist4;

import com.annimon.stream.function.LongToIntFunction;

public final class PlaylistTimeMapperCopy implements LongToIntFunction {

    public final PlaylistFragment owner;

    public PlaylistTimeMapperCopy(PlaylistFragment owner) {
        this.owner = owner;
    }

    @Override
    public final int applyAsInt(long k) {
        return this.owner.adapter.findPositionById(k, 0);
    }
}
