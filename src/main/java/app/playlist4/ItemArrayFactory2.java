package app.playlist4;

import util.function.o_2;

public final class ItemArrayFactory2 implements o_2<PlaylistEntryItem[]> {

	public static final ItemArrayFactory2 INSTANCE = new ItemArrayFactory2();

	/**
	 * Typed array generator; slots start null, negative size throws.
	 */
	@Override
	public PlaylistEntryItem[] a(int size) {
		return new PlaylistEntryItem[size];
	}

}
