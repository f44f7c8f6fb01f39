/*
 * Maps a playlist entry ID to its adapter position by asking the fragment's current adapter on
 * each call, with the search starting at position 0.
 */
package app.playlist4;

import com.annimon.stream.function.LongToIntFunction;

public final class CursorIndexMapper implements LongToIntFunction {

	public final PlaylistFragment fragment;

	public CursorIndexMapper(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int applyAsInt(long value) {
		final PlaylistFragment fragment = this.fragment;
		PlaylistDataSource adapter = fragment.adapter;
		int position = adapter.findPositionById(value, 0);
		return position;
	}

}
