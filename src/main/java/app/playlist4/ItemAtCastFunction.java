/*
 * Maps a position to the fragment's adapter item at that position, cast to PlaylistEntryItem. The
 * adapter is read on each call, and an item of another type throws ClassCastException.
 */
package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class ItemAtCastFunction implements IntFunction<PlaylistEntryItem> {

	public final PlaylistFragment fragment;

	public ItemAtCastFunction(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public PlaylistEntryItem apply(int index) {
		final PlaylistFragment fragment = this.fragment;
		PlaylistDataSource adapter;
		adapter = fragment.adapter;
		PlaylistEntryItem item;
		item = PlaylistEntryItem.class.cast(adapter.getItem(index));
		return item;
	}

}
