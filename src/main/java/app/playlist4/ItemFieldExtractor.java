package app.playlist4;

import com.annimon.stream.function.Function;

/**
 * Reads the public downloadStatus field directly; no getter is involved.
 */
public final class ItemFieldExtractor implements Function<PlaylistEntryItem, Object> {

	public static final ItemFieldExtractor INSTANCE = new ItemFieldExtractor();

	/*
	 * Extracts the download status from the given item.
	 */
	@Override
	public Object apply(PlaylistEntryItem item) {
		return item.downloadStatus;
	}

}
