package app.playlist4;

import util.function.i_2;

public final class ItemAtMapper implements i_2<Integer, Object> {

	public final PlaylistFragment fragment;

	public ItemAtMapper(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Unboxes the index, so null throws; the adapter item is returned uncast.
	 */
	@Override
	public Object apply(Integer index) {
		final PlaylistFragment fragment = this.fragment;
		PlaylistDataSource adapter = fragment.adapter;
		Object item = adapter.i0(index.intValue());
		return item;
	}

}
