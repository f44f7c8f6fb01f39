/*
 * Filters map positions by download id: applied to indexes 0 to size minus one, it keeps those
 * whose stored value equals the one fixed at construction.
 */
package download;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.IntPredicate;

/**
 * Passes the indexes of an entry id to download id map whose download id is downloadId.
 */
public final class DownloadIdMatcher implements IntPredicate {
    public final ArrayMap<Long, Long> map;
    public final long downloadId;

    public DownloadIdMatcher(ArrayMap<Long, Long> map, long downloadId) {
        this.map = map;
        this.downloadId = downloadId;
    }

    @Override
    public boolean test(int index) {
        // The Long value is unboxed, so the comparison is by value and not by reference; for
        // example 7L stored as a Long matches downloadId 7.
        return map.valueAt(index) == downloadId;
    }
}
