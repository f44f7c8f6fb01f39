package app.playlist2;

import util.function.a0_2;

public final class NullStartOffsetFilter implements a0_2 {
    public static final NullStartOffsetFilter INSTANCE = new NullStartOffsetFilter();

    /**
     * Matches items with a null start offset; non-PlaylistItem input throws.
     */
    @Override
    public final boolean test(Object o) {
        PlaylistItem item = (PlaylistItem) o;
        return item.getDuration() == null;
    }
}
