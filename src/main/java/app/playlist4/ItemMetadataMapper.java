/*
 * Maps a playlist entry to its download ID, which may be null, through one shared stateless
 * INSTANCE.
 */
package app.playlist4;

import com.annimon.stream.function.Function;

public final class ItemMetadataMapper implements Function<PlaylistEntryItem, Object> {

	public static final ItemMetadataMapper INSTANCE = new ItemMetadataMapper();

	@Override
	public Object apply(PlaylistEntryItem item) {
		return item.getDownloadId();
	}

}
