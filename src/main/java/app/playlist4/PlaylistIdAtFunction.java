package app.playlist4;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.IntFunction;

public final class PlaylistIdAtFunction implements IntFunction<Long> {

	public final ArrayMap<Long, Long> map;

	/*
	 * Constructs an instance with the specified map.
	 */
	public PlaylistIdAtFunction(ArrayMap<Long, Long> map) {
		this.map = map;
	}

	/*
	 * Gets the key at the specified index.
	 */
	@Override
	public Long apply(int index) {
		final ArrayMap<Long, Long> map = this.map;
		// Keys occupy even slots of c: index 2 reads c[4], its value c[5].
		return (Long) map.keyAt(index);
	}

}
