/*
 * Keeps segment Bundles whose start offset is at most maxTimestamp and rejects any segment without
 * an offset. For example, with 1000 the offsets 400 and 1000 pass, while 1001 fails.
 */
package app.episode;

import android.os.Bundle;

import app.util.AppHelpers;
import com.annimon.stream.function.Predicate;

public final class TimestampNotAfterFilter implements Predicate {

	public final long maxTimestamp;

	public TimestampNotAfterFilter(long maxTimestamp) {
		this.maxTimestamp = maxTimestamp;
	}

	@Override
	public final boolean test(Object segment) {
		final Long startOffset = AppHelpers.getBundleLong((Bundle) segment, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
		return startOffset != null && startOffset <= maxTimestamp;
	}
}
