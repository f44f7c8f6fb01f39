/*
 * Maps a boxed position to the item that the fragment's adapter currently holds there, returned
 * untyped, and the adapter is fetched anew on each call.
 */
package app.playlist4;

import com.annimon.stream.function.Function;

public final class ItemLookupMapper implements Function<Integer, Object> { 

	public final PlaylistFragment fragment;

	public ItemLookupMapper(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public Object apply(Integer index) {
		final PlaylistFragment fragment = this.fragment;
		PlaylistDataSource adapter = fragment.adapter;
		Object item;
		item = adapter.getItem(index.intValue());
		return item;
	}

}
