/*
 * Maps an index to the download id stored at that position of an ArrayMap, for index-based stream
 * pipelines.
 */
package download;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.IntToLongFunction;

/**
 * Reads the download id stored at an index of an entry id to download id map.
 */
public final class DownloadIdAtIndex implements IntToLongFunction {
    public final ArrayMap<Long, Long> map;

    public DownloadIdAtIndex(ArrayMap<Long, Long> map) {
        this.map = map;
    }

    @Override
    public long applyAsLong(int index) {
        // The index must lie in 0 to size minus one. A null value would throw when it is unboxed
        // to long.
        return map.valueAt(index);
    }
}
