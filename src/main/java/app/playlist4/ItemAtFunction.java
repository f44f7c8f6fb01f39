/*
 * Fetches the adapter item at an index and casts it to PlaylistEntryItem, and any other item type
 * fails with ClassCastException.
 */
package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class ItemAtFunction implements IntFunction<PlaylistEntryItem> {

	public final PlaylistFragment fragment;

	public ItemAtFunction(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public PlaylistEntryItem apply(int index) {
		return PlaylistEntryItem.class.cast(fragment.adapter.getItem(index));
	}

}
