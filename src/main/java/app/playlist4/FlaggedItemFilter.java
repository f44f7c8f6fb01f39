package app.playlist4;

import util.function.a0_2;

public final class FlaggedItemFilter implements a0_2<PlaylistEntryItem> {
    public static final FlaggedItemFilter INSTANCE = new FlaggedItemFilter();

    /**
     * Passes only items marked downloadSucceeded; no other field is checked.
     */
    @Override
    public final boolean test(final PlaylistEntryItem item) {
        return item.downloadSucceeded;
    }
}
