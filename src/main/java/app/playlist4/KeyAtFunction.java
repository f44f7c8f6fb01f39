/*
 * Maps an index to the Long key at that slot of an ArrayMap and unboxes it, so key lookups stay
 * aligned with value lookups by the same index.
 */
package app.playlist4;

import java.io.File;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.IntToLongFunction;

public final class KeyAtFunction implements IntToLongFunction {

	public final ArrayMap<Long, File> map;

	public KeyAtFunction(ArrayMap<Long, File> map) {
		this.map = map;
	}

	@Override
	public long applyAsLong(int index) {
		final ArrayMap<Long, File> map = this.map;
		return (Long) map.keyAt(index);
	}

}
