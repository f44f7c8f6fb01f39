package app.playlist4;

import util.function.a0_2;

public final class HasAlbumFilter implements a0_2<PlaylistEntryItem> {

	public static final HasAlbumFilter INSTANCE = new HasAlbumFilter();

	/**
	 * Passes only entries whose album is non-null.
	 */
	@Override
	public boolean test(PlaylistEntryItem entry) {
		return entry.getAlbum() != null;
	}

}
