package app.playlist4;

import util.function.o_2;

public final class ItemAtCastFunction implements o_2<PlaylistEntryItem> {

	public final PlaylistFragment fragment;

	public ItemAtCastFunction(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Casts the adapter item to PlaylistEntryItem; another type throws ClassCastException, null
	 * passes through.
	 */
	@Override
	public PlaylistEntryItem a(int index) {
		final PlaylistFragment fragment = this.fragment;
		PlaylistDataSource adapter;
		adapter = fragment.adapter;
		PlaylistEntryItem item;
		item = PlaylistEntryItem.class.cast(adapter.i0(index));
		return item;
	}

}
