package app.playlist4;

/**
 * Maps an entry id to its adapter position, always searching from index 0.
 */
public final class ItemPositionMapper implements w1.x_2 {
        
        public final PlaylistFragment model;
        
        public ItemPositionMapper(final PlaylistFragment model) {
            this.model = model;
        }
        
        @Override
        public int a(final long id) {
            return model.adapter.findPositionById(id, 0);
        }
        
    }
