/*
 * Maps an index to the File value stored at that slot of an ArrayMap, so an index range walks the
 * map's values in its internal order.
 */
package app.playlist4;

import java.io.File;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.IntFunction;

public final class FileAtFunction implements IntFunction<File> {

	public final ArrayMap<Long, File> map;

	public FileAtFunction(ArrayMap<Long, File> map) {
		this.map = map;
	}

	@Override
	public File apply(int index) {
		final ArrayMap<Long, File> map = this.map;
		return (File) map.valueAt(index);
	}

}
