/*
 * Turns the entry at the given index of the adapter's collectedReleases into a three-key Bundle of
 * RELEASE_ID, FOLDER_ID and INSTANCE_ID. ReleaseMapCallback reads these same keys back, so the two
 * must stay in step.
 */
package app.collection;

import android.os.Bundle;
import android.util.Pair;
import com.annimon.stream.function.IntFunction;

public final class ReleaseBundleFactory implements IntFunction {
	public final DiscogsResultsAdapter adapter;

	@Override
	public final Object apply(int value) {
		DiscogsResultsAdapter adapter = this.adapter;
		// Keys and values are stored interleaved in the backing array
		Pair<Long, Long> pair = adapter.collectedReleases.valueAt(value);
		Bundle data = new Bundle(3);
		data.putLong("RELEASE_ID", adapter.collectedReleases.keyAt(value));
		// Unboxing pair.first or pair.second throws NullPointerException if either was stored as
		// null.
		data.putLong("FOLDER_ID", (Long) pair.first);
		data.putLong("INSTANCE_ID", (Long) pair.second);
		return data;
	}

	public ReleaseBundleFactory(final DiscogsResultsAdapter adapter) {
		super();
		this.adapter = adapter;
	}
}
