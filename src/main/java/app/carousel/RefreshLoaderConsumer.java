package app.carousel;

import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import com.annimon.stream.function.Consumer;

/**
 * Restarts the loader of a loader type with a refresh request. The loader of the second type is only restarted if
 * it already exists.
 */
public final class RefreshLoaderConsumer implements Consumer {
	
	public final HomeFragment fragment;
	public final LoaderManager loaderManager;
	
	public RefreshLoaderConsumer(HomeFragment fragment, LoaderManager loaderManager) {
		this.fragment = fragment;
		this.loaderManager = loaderManager;
	}

	@Override
	public final void accept(Object o) {
		HomeFragment.LoaderType loaderType = (HomeFragment.LoaderType)o;
		LoaderManager.LoaderCallbacks callbacks;
		// Loader ids are LoaderType ordinals. Each type restarts with its own callbacks.
		switch (loaderType.ordinal()) {
			case 0:
				callbacks = fragment.homePagesLoaderCallbacks;
				break;
			case 1:
				// The secondary loader is never created here, only restarted if it already exists.
				if (loaderManager.getLoader(loaderType.ordinal()) == null) {
					return;
				}
				callbacks = fragment.carouselLoaderCallbacks;
				break;
			case 2:
				callbacks = fragment.channelsLoaderCallbacks;
				break;
			default:
				// Any new LoaderType needs its own case here.
				throw new IllegalStateException();
		}
		
		// Only REFRESH is set on the restart.
		Bundle args = new Bundle(Bundle.EMPTY);
		args.putBoolean("REFRESH", true);
		loaderManager.restartLoader(loaderType.ordinal(), args, callbacks);
	}
}
