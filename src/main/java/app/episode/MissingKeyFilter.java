/*
 * Predicate that passes a key string only when the held Bundle contains no entry under that key.
 */
package app.episode;

import android.os.Bundle;
import com.annimon.stream.function.Predicate;

public final class MissingKeyFilter implements Predicate {

	public final Bundle bundle;

	public MissingKeyFilter(Bundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public final boolean test(Object key) {
		return !bundle.containsKey((String) key);
	}
}
