/*
 * Applies a JSON array of flags to the search list, where the i-th flag sets the expanded state of
 * the i-th id in the request's SPOTIFY_TRACK_IDS extra.
 */
package app.spotify.search;

import android.os.Bundle;

import app.json.SpotifyAuth;

import java.util.Objects;

import org.json.JSONArray;
import com.annimon.stream.function.Consumer;

public final class SavedTracksConsumer implements Consumer {
    public final SpotifySearchFragment host;
    public final SpotifyAuth.Result request;

    public SavedTracksConsumer(final SpotifySearchFragment host, final SpotifyAuth.Result request) {
        this.host = host;
        this.request = request;
    }

    @Override
    public final void accept(final Object value) {
        final SpotifySearchFragment host = this.host;
        final SpotifyAuth.Result request = this.request;
        final JSONArray results = (JSONArray) value;

        Objects.requireNonNull(host);
        final Bundle extras = (Bundle) request.extras;
        final String[] array = extras.getStringArray("SPOTIFY_TRACK_IDS");

        // Arrays of unequal length are ignored entirely. For example, ids [a, b] with [true,
        // false] mark a expanded and b not, while three flags change nothing. optBoolean yields
        // false for an entry it cannot read as a boolean.
        if (array.length == results.length()) {
            for (int i = 0, length = array.length; i < length; i++) {
                host.adapter.setExpandedState(array[i], results.optBoolean(i));
            }
        }
    }
}
