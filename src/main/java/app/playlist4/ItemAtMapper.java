/*
 * Maps a boxed position to the untyped item at that position in the fragment's current adapter,
 * and a null Integer throws NullPointerException when it is unboxed.
 */
package app.playlist4;

import com.annimon.stream.function.Function;

public final class ItemAtMapper implements Function<Integer, Object> {

	public final PlaylistFragment fragment;

	public ItemAtMapper(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public Object apply(Integer index) {
		final PlaylistFragment fragment = this.fragment;
		PlaylistDataSource adapter = fragment.adapter;
		Object item = adapter.getItem(index.intValue());
		return item;
	}

}
