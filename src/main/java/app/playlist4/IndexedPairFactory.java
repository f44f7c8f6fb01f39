package app.playlist4;

import android.util.Pair;

import util.function.o_2;

public final class IndexedPairFactory implements o_2<Pair<Integer, Object>> {

	public final PlaylistDataSource playlist;

	/*
	 * Constructs an instance.
	 */
	public IndexedPairFactory(PlaylistDataSource playlist) {
		this.playlist = playlist;
	}

	/*
	 * Creates a pair of positions and items.
	 */
	@Override
	public Pair<Integer, Object> a(int index) {
		PlaylistDataSource playlist = this.playlist;
		Pair<Integer, Object> pair;
		// Keeps the index beside the uncast item so the position stays known after the pair is
		// filtered.
		pair = Pair.create(Integer.valueOf(index), playlist.i0(index));
		return pair;
	}

}
