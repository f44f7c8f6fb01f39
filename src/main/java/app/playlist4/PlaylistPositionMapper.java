package app.playlist4;

/**
 * Maps an entry id to its position in the data source, searching from index 0.
 */
public final class PlaylistPositionMapper implements w1.x_2 {

    public final PlaylistDataSource model;

    public PlaylistPositionMapper(final PlaylistDataSource model) {
        this.model = model;
    }

    @Override
    public int a(final long id) {
        return model.findPositionById(id, 0);
    }
}
