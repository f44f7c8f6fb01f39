/*
 * Applies a queued search query to the favorites pager on the handler's thread. Each message
 * carries the APPLY_SEARCH_NOW code and the query as obj; nothing happens once the fragment's
 * cancellationSignal is cancelled or when the query already equals the current filter.
 */
package app.favorites4;

import android.os.Handler;
import android.os.Message;

import java.util.Objects;

public final class SearchMessageHandler implements Handler.Callback {
    public final FavoritesFragment fragment;

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        FavoritesFragment favoritesFragment = this.fragment;
        if (FavoritesFragment.PendingAction.values()[message.what].ordinal() != 0) {
            throw new IllegalStateException();
        }
        if (!favoritesFragment.cancellationSignal.isCanceled()) {
            String str = (String) message.obj;
            FavoritesPagerAdapter favoritesPagerAdapter = favoritesFragment.pagerAdapter;
            if (!Objects.equals(str, favoritesPagerAdapter.filter)) {
                favoritesPagerAdapter.filter = str;
                // filterEnabled is false only during notifyDataSetChanged, and the finally block
                // restores it even if that call throws, so later getItemPosition calls see tab
                // indices again.
                try {
                    favoritesPagerAdapter.filterEnabled = false;
                    favoritesPagerAdapter.notifyDataSetChanged();
                    return true;
                } finally {
                    favoritesPagerAdapter.filterEnabled = true;
                }
            }
        }
        return true;
    }

    public SearchMessageHandler(FavoritesFragment favoritesFragment) {
        this.fragment = favoritesFragment;
    }
}
