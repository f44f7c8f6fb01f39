/*
 * Pairs an index with the playlist item at that index, which produces the (position, item) pairs
 * that a filter such as DuplicateItemFilter reads.
 */
package app.playlist4;

import android.util.Pair;

import com.annimon.stream.function.IntFunction;

public final class IndexedPairFactory implements IntFunction<Pair<Integer, Object>> {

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
	public Pair<Integer, Object> apply(int index) {
		PlaylistDataSource playlist = this.playlist;
		Pair<Integer, Object> pair;
		// The index is boxed into the first element so that the position survives later filtering
		// of the pairs.
		pair = Pair.create(Integer.valueOf(index), playlist.getItem(index));
		return pair;
	}

}
