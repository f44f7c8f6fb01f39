package app.playlist4;

import t.h_2;

import util.function.o_2;

public final class PlaylistIdAtFunction implements o_2<Long> {

	public final h_2<Long, Long> map;

	/*
	 * Constructs an instance with the specified map.
	 */
	public PlaylistIdAtFunction(h_2<Long, Long> map) {
		this.map = map;
	}

	/*
	 * Gets the key at the specified index.
	 */
	@Override
	public Long a(int index) {
		final h_2<Long, Long> map = this.map;
		// Keys occupy even slots of c: index 2 reads c[4], its value c[5].
		int i = index << 1;
		return (Long) map.c[i];
	}

}
