package app.playlist4;

import util.function.a0_2;

public final class HasPathFilter implements a0_2<PlaylistEntryItem> {

	public static final HasPathFilter INSTANCE = new HasPathFilter();

	/**
	 * Passes only entries whose path is non-null.
	 */
	@Override
	public boolean test(PlaylistEntryItem entry) {
		return entry.getPath() != null;
	}

}
