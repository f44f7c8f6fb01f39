package app.playlist4;

import java.io.File;

import t.h_2;

import util.function.r_2;

public final class KeyAtFunction implements r_2 {

	public final h_2<Long, File> map;

	public KeyAtFunction(h_2<Long, File> map) {
		this.map = map;
	}

	@Override
	public long a(int index) {
		final h_2<Long, File> map = this.map;
		// Keys sit at even slots of c: index 3 reads c[6].
		int i = index << 1;
		return (Long) map.c[i];
	}

}
