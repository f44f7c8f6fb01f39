/*
 * Restarts each given loader for a refresh: the type's data is cleared, then its loader, with the
 * type's ordinal as id, is restarted with a REFRESH flag and new callbacks from the presenter.
 */
package app.archive;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;

import com.annimon.stream.function.Consumer;

public final class RefreshActionConsumer implements Consumer<NavigationPresenter.LoaderType> {
    public final NavigationPresenter handler;
    public final Context context;
    public final LoaderManager loader;

    public RefreshActionConsumer(NavigationPresenter handler, Context context, LoaderManager loader) {
        this.handler = handler;
        this.context = context;
        this.loader = loader;
    }

    @Override
    public void accept(NavigationPresenter.LoaderType type) {
        NavigationPresenter handler = this.handler;
        LoaderManager loader = this.loader;

        type.clear();
        Bundle args = new Bundle(1);
        args.putBoolean("REFRESH", true);
        // restartLoader discards any existing loader with this id and starts a new one with these
        // args.
        loader.restartLoader(type.ordinal(), args, type.createCallbacks(handler));
    }
}
