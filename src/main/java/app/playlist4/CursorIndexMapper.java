package app.playlist4;

import util.function.x_2;

public final class CursorIndexMapper implements x_2 {

	public final PlaylistFragment fragment;

	public CursorIndexMapper(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Maps an entry ID to its adapter position, searching from position 0.
	 */
	@Override
	public int a(long value) {
		final PlaylistFragment fragment = this.fragment;
		PlaylistDataSource adapter = fragment.adapter;
		int position = adapter.findPositionById(value, 0);
		return position;
	}

}
