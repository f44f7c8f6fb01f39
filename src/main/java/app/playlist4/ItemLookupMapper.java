package app.playlist4;

import util.function.i_2;

public final class ItemLookupMapper implements i_2<Integer, Object> { 

	public final PlaylistFragment fragment;

	public ItemLookupMapper(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Same as ItemAtMapper: a null index throws on unboxing; the item stays uncast.
	 */
	@Override
	public Object apply(Integer index) {
		final PlaylistFragment fragment = this.fragment;
		PlaylistDataSource adapter = fragment.adapter;
		Object item;
		item = adapter.i0(index.intValue());
		return item;
	}

}
