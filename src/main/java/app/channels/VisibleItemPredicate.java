/*
 * IntPredicate that treats each int as a loader id and accepts it when LoaderManager has no loader
 * under that id or the loader is not started.
 */
package app.channels;

import androidx.loader.app.LoaderManager;

import androidx.loader.content.Loader;
import com.annimon.stream.function.IntPredicate;

public final class VisibleItemPredicate implements IntPredicate {
    public final LoaderManager source;

    public VisibleItemPredicate(final LoaderManager source) {
        this.source = source;
    }

    @Override
    public final boolean test(final int i) {
        final Loader cursor = source.getLoader(i);
        // Example: an unknown id gives null and passes; a started loader fails.
        return cursor == null || !cursor.isStarted();
    }
}
