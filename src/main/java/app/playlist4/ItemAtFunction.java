package app.playlist4;

import util.function.o_2;

public final class ItemAtFunction implements o_2<PlaylistEntryItem> {

	public final PlaylistFragment fragment;

	public ItemAtFunction(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Same as ItemAtCastFunction; another item type throws ClassCastException.
	 */
	@Override
	public PlaylistEntryItem a(int index) {
		return PlaylistEntryItem.class.cast(fragment.adapter.i0(index));
	}

}
