package app.playlist4;

import com.annimon.stream.function.ToLongFunction;

/**
 * Returns a primitive long, so no boxing happens per entry.
 */
public final class ItemIdExtractor implements ToLongFunction<PlaylistEntryItem> {

	public static final ItemIdExtractor INSTANCE = new ItemIdExtractor();

	/*
	 * Extracts the entry ID from the given item.
	 */
	@Override
	public long applyAsLong(PlaylistEntryItem item) {
		return item.getId();
	}

}
