package app.playlist4;

import util.function.o_2;

/**
 * Same as ItemArrayFactory2; either serves as a PlaylistEntryItem array generator.
 */
public final class ItemArrayAllocator implements o_2<PlaylistEntryItem[]> {

	public static final ItemArrayAllocator INSTANCE = new ItemArrayAllocator();

	/*
	 * Allocates an array with the given size.
	 */
	@Override
	public PlaylistEntryItem[] a(int size) {
		return new PlaylistEntryItem[size];
	}

}
