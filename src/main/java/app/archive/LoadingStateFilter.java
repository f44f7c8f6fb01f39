/*
 * Accepts a loader type whose loader, looked up with the type's ordinal as id, is absent or not
 * started. Reordering LoaderType constants changes which loader is found, so the ids must match
 * those passed to restartLoader.
 */
package app.archive;

import androidx.loader.app.LoaderManager;

import androidx.loader.content.Loader;

import com.annimon.stream.function.Predicate;

public final class LoadingStateFilter implements Predicate<NavigationPresenter.LoaderType> {
    public final LoaderManager stateSource;

    public LoadingStateFilter(LoaderManager stateSource) {
        this.stateSource = stateSource;
    }

    @Override
    public boolean test(NavigationPresenter.LoaderType type) {
        Loader<?> loader = stateSource.getLoader(type.ordinal());
        return (loader == null) || !loader.isStarted();
    }
}
