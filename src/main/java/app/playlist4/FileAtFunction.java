package app.playlist4;

import java.io.File;

import t.h_2;

import util.function.o_2;

public final class FileAtFunction implements o_2<File> {

	public final h_2<Long, File> map;

	public FileAtFunction(h_2<Long, File> map) {
		this.map = map;
	}

	@Override
	public File a(int index) {
		final h_2<Long, File> map = this.map;
		// Values sit at odd slots after their keys: index 3 reads c[7].
		int i = (index << 1) + 1;
		return (File) map.c[i];
	}

}
