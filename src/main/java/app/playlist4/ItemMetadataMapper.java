package app.playlist4;

import util.function.i_2;

public final class ItemMetadataMapper implements i_2<PlaylistEntryItem, Object> {

	public static final ItemMetadataMapper INSTANCE = new ItemMetadataMapper();

	/**
	 * Maps an entry to its album; nulls are not filtered here.
	 */
	@Override
	public Object apply(PlaylistEntryItem item) {
		return item.getAlbum();
	}

}
