/*
 * Parses one JSONObject into a PlaylistFull, returning null when the constructor throws
 * JSONException, so ResultHandler's notNull filter drops it. INSTANCE is shared because the mapper
 * keeps no state.
 */
package playlist.ui;

import app.json.SpotifyAuth.JsonParsers.PlaylistFull;

import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.function.Function;

public final class PlaylistMapper implements Function {

    public static final PlaylistMapper INSTANCE = new PlaylistMapper();

    /** {@inheritDoc} */
    @Override public Object apply(Object o) {
        JSONObject jo = (JSONObject) o;
        PlaylistFull playlist;
        try {
            playlist = new PlaylistFull(jo);
        }
        catch (JSONException e) {
            playlist = null;
        }
        return playlist;
    }
}
