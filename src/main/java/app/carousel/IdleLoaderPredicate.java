package app.carousel;

import android.util.Pair;

/**
 * Tests whether the loader for the loader type of a pair is idle: not registered, or not started.
 */
public final class IdleLoaderPredicate implements w1.a0_2 {
	public final a1.a loaderManager;
	
	public IdleLoaderPredicate(a1.a loaderManager) {
		this.loaderManager = loaderManager;
	}
	
	@Override
	public final boolean test(Object o) {
		// The pair's first element is a LoaderType whose ordinal serves as the loader id.
		b1.c_2 loader2 = loaderManager.d(((HomeFragment.LoaderType)((Pair)o).first).ordinal());
		return (loader2 == null || !loader2.d);
	}
}
