/*
 * Converts an entry id into a position by calling findPositionById on the owning
 * PlaylistDataSource directly, with 0 as the second argument.
 */
package app.playlist4;

import com.annimon.stream.function.LongToIntFunction;

public final class ShowTimeMapper implements LongToIntFunction {

    public final PlaylistDataSource owner;

    public ShowTimeMapper(PlaylistDataSource owner) {
        this.owner = owner;
    }

    @Override
    public final int applyAsInt(long k) {
        return this.owner.findPositionById(k, 0);
    }
}
