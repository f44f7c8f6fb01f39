/*
 * Passes entries whose getDownloadId is non-null, and the single INSTANCE is shared because it
 * keeps no state.
 */
package app.playlist4;

import com.annimon.stream.function.Predicate;

public final class HasAlbumFilter implements Predicate<PlaylistEntryItem> {

	public static final HasAlbumFilter INSTANCE = new HasAlbumFilter();

	@Override
	public boolean test(PlaylistEntryItem entry) {
		return entry.getDownloadId() != null;
	}

}
