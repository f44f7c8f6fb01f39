package playlist.ui;

import android.os.Bundle;

import app.json.SpotifyAuth.JsonParsers.PlaylistFull;

import util.function.f_2;

/**
 * Reacts to a created playlist by calling loader id 0 with empty arguments. This is the same id
 * AddToPlaylistDialog uses in L4 and U.
 */
public final class PlaylistLoaderStarter implements f_2 {

    public final AddToPlaylistDialog host;

    public PlaylistLoaderStarter(AddToPlaylistDialog host) {
        this.host = host;
    }

    /** {@inheritDoc} */
    @Override public void a(Object o) {
        AddToPlaylistDialog host = this.host;
        PlaylistFull playlist = (PlaylistFull) o;
        final Bundle args = Bundle.EMPTY;
        if (args != null) {
            a1.a.c(host).f(0, args, host);
        }
    }
}
