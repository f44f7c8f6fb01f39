package app.playlist4;

import util.function.a0_2;

/**
 * Passes only entries with a non-null path, whatever their title.
 */
public final class NonNullTitleFilter implements a0_2<PlaylistEntryItem> {

	public static final NonNullTitleFilter INSTANCE = new NonNullTitleFilter();

	@Override
	public boolean test(PlaylistEntryItem entry) {
		return entry.getPath() != null;
	}

}
