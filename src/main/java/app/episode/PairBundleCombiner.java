/*
 * Pairs two segment Bundles only when both carry a start offset and returns null otherwise. This
 * lets a caller discard any pair that cannot mark both ends of a time span.
 */
package app.episode;

import android.os.Bundle;
import android.util.Pair;

import app.util.AppHelpers;
import com.annimon.stream.function.BiFunction;

public final class PairBundleCombiner implements BiFunction {

	public static final PairBundleCombiner INSTANCE = new PairBundleCombiner();

	@Override
	public final Object apply(Object o, Object o1) {
		Bundle bundle1 = (Bundle) o;
		Bundle bundle2 = (Bundle) o1;
		return AppHelpers.getBundleLong(bundle1, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET) != null
				&& AppHelpers.getBundleLong(bundle2, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET) != null
				? Pair.create(bundle1, bundle2) : null;
	}
}
