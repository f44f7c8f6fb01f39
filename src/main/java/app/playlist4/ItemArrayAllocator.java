/*
 * Supplies a PlaylistEntryItem array of the requested size, which a stream needs when it converts
 * its elements to a typed array.
 */
package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class ItemArrayAllocator implements IntFunction<PlaylistEntryItem[]> {

	public static final ItemArrayAllocator INSTANCE = new ItemArrayAllocator();

	/*
	 * Allocates an array with the given size.
	 */
	@Override
	public PlaylistEntryItem[] apply(int size) {
		return new PlaylistEntryItem[size];
	}

}
