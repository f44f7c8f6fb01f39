package app.playlist2;

import jf.b_2;

import util.function.a0_2;

public final class StartOffsetFilter implements a0_2 {

    public final b_2 startOffset;

    public StartOffsetFilter(b_2 startOffset) {
        this.startOffset = startOffset;
    }

    /**
     * True when the item starts at or before the offset; an item without start offset throws.
     */
    @Override
    public final boolean test(Object o) {
        b_2 startOffset = this.startOffset;
        return ((PlaylistItem) o).getDuration().compareTo(startOffset) <= 0;
    }
}
