/*
 * Builds one segment Bundle per ContentValues row, using the row's stream index as its position.
 * Each Bundle carries the row itself and its id from the key column. When the durationKey column
 * holds a value, it also carries a start offset.
 */
package app.episode;

import android.content.ContentValues;
import android.os.Bundle;
import com.annimon.stream.function.IndexedFunction;

public final class ContentValuesToBundleMapper implements IndexedFunction {

	public final String key;
	public final String durationKey;

	public ContentValuesToBundleMapper(String key, String durationKey) {
		this.key = key;
		this.durationKey = durationKey;
	}

	@Override
	public final Object apply(int i, Object o) {
		final String key = this.key;
		final String durationKey = this.durationKey;
		ContentValues v = (ContentValues) o;
		Bundle segmentBundle = new Bundle(5);
		segmentBundle.putInt(MediaSessionCallback.SEGMENTS_POSITION, i);
		segmentBundle.putParcelable(MediaSessionCallback.SEGMENTS_VALUES, v);
		// getAsLong yields null for a missing or non-numeric value, and putLong unboxes it, so
		// every row must carry the key column.
		segmentBundle.putLong(MediaSessionCallback.SEGMENTS_VALUE_ID,
				v.getAsLong(key));

		final Long startOffset = v.getAsLong(durationKey);
		// A missing offset leaves the key out of the Bundle entirely, so readers test for its
		// absence.
		if (startOffset != null) {
			segmentBundle.putLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET, startOffset);
		}

		return segmentBundle;
	}
}
