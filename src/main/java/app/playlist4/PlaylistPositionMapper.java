/*
 * Turns an entry id into its position in the given PlaylistDataSource by calling findPositionById
 * from index 0, which gives -1 when the id is absent.
 */
package app.playlist4;

import com.annimon.stream.function.LongToIntFunction;

public final class PlaylistPositionMapper implements LongToIntFunction {

    public final PlaylistDataSource model;

    public PlaylistPositionMapper(final PlaylistDataSource model) {
        this.model = model;
    }

    @Override
    public int applyAsInt(final long id) {
        return model.findPositionById(id, 0);
    }
}
