package app.carousel;

import android.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.annimon.stream.function.Predicate;

/**
 * Tests whether the loader for the loader type of a pair is idle: not registered, or not started.
 */
public final class IdleLoaderPredicate implements Predicate {
	public final LoaderManager loaderManager;
	
	public IdleLoaderPredicate(LoaderManager loaderManager) {
		this.loaderManager = loaderManager;
	}
	
	@Override
	public final boolean test(Object o) {
		// The pair's first element is a LoaderType whose ordinal serves as the loader id.
		Loader loader2 = loaderManager.getLoader(((HomeFragment.LoaderType)((Pair)o).first).ordinal());
		return (loader2 == null || !loader2.isStarted());
	}
}
