package app.carousel;

import android.os.Bundle;

/**
 * Restarts the loader of a loader type with a refresh request. The loader of the second type is only restarted if
 * it already exists.
 */
public final class RefreshLoaderConsumer implements w1.f_2 {
	
	public final HomeFragment fragment;
	public final a1.a loaderManager;
	
	public RefreshLoaderConsumer(HomeFragment fragment, a1.a loaderManager) {
		this.fragment = fragment;
		this.loaderManager = loaderManager;
	}

	@Override
	public final void a(Object o) {
		HomeFragment.LoaderType loaderType = (HomeFragment.LoaderType)o;
		a1.a.a_2 callbacks;
		// Loader ids are LoaderType ordinals. Each type restarts with its own callbacks.
		switch (loaderType.ordinal()) {
			case 0:
				callbacks = fragment.primaryCallbacks;
				break;
			case 1:
				// The secondary loader is never created here, only restarted if it already exists.
				if (loaderManager.d(loaderType.ordinal()) == null) {
					return;
				}
				callbacks = fragment.secondaryCallbacks;
				break;
			case 2:
				callbacks = fragment.tertiaryCallbacks;
				break;
			default:
				// Any new LoaderType needs its own case here.
				throw new IllegalStateException();
		}
		
		// Only REFRESH is set on the restart.
		Bundle args = new Bundle(Bundle.EMPTY);
		args.putBoolean("REFRESH", true);
		loaderManager.f(loaderType.ordinal(), args, callbacks);
	}
}
