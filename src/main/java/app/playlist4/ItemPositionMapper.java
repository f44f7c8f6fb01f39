/*
 * Maps an entry id to a list position through the fragment's adapter, searching from index 0. The
 * fragment's adapter must be set before this runs, or the call throws NullPointerException.
 */
package app.playlist4;

import com.annimon.stream.function.LongToIntFunction;

public final class ItemPositionMapper implements LongToIntFunction {
        
        public final PlaylistFragment model;
        
        public ItemPositionMapper(final PlaylistFragment model) {
            this.model = model;
        }
        
        @Override
        public int applyAsInt(final long id) {
            return model.adapter.findPositionById(id, 0);
        }
        
    }
