package playlist.ui;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import app.json.SpotifyAuth.JsonParsers.PlaylistFull;

import com.annimon.stream.function.Consumer;

/**
 * Reacts to a created playlist by calling loader id 0 with empty arguments. This is the same id
 * AddToPlaylistDialog uses in onCreate and onLoadMore.
 */
public final class PlaylistLoaderStarter implements Consumer {

    public final AddToPlaylistDialog host;

    public PlaylistLoaderStarter(AddToPlaylistDialog host) {
        this.host = host;
    }

    /** {@inheritDoc} */
    @Override public void accept(Object o) {
        AddToPlaylistDialog host = this.host;
        PlaylistFull playlist = (PlaylistFull) o;
        final Bundle args = Bundle.EMPTY;
        if (args != null) {
            LoaderManager.getInstance(host).restartLoader(0, args, host);
        }
    }
}
