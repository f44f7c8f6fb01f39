package app.playlist4;

import util.function.i_2;

/**
 * Reads the public downloadStatus field directly; no getter is involved.
 */
public final class ItemFieldExtractor implements i_2<PlaylistEntryItem, Object> {

	public static final ItemFieldExtractor INSTANCE = new ItemFieldExtractor();

	/*
	 * Extracts the download status from the given item.
	 */
	@Override
	public Object apply(PlaylistEntryItem item) {
		return item.downloadStatus;
	}

}
