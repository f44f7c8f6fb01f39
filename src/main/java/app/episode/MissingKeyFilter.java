package app.episode;

import android.os.Bundle;

public final class MissingKeyFilter implements w1.a0_2 {

	public final Bundle bundle;

	public MissingKeyFilter(Bundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public final boolean test(Object key) {
		// Passes only keys the bundle lacks; a non-String key throws ClassCastException.
		return !bundle.containsKey((String) key);
	}
}
