/*
 * Creates an empty PlaylistEntryItem array of the given length for typed stream-to-array
 * conversion.
 */
package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class ItemArrayFactory2 implements IntFunction<PlaylistEntryItem[]> {

	public static final ItemArrayFactory2 INSTANCE = new ItemArrayFactory2();

	@Override
	public PlaylistEntryItem[] apply(int size) {
		return new PlaylistEntryItem[size];
	}

}
