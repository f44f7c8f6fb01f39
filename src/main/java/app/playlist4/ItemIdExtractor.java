package app.playlist4;

import util.function.e0_2;

/**
 * Returns a primitive long, so no boxing happens per entry.
 */
public final class ItemIdExtractor implements e0_2<PlaylistEntryItem> {

	public static final ItemIdExtractor INSTANCE = new ItemIdExtractor();

	/*
	 * Extracts the entry ID from the given item.
	 */
	@Override
	public long a(PlaylistEntryItem item) {
		return item.getEntryId();
	}

}
