package playlist.ui;

import app.json.SpotifyAuth.JsonParsers.PlaylistFull;

import org.json.JSONException;
import org.json.JSONObject;

import util.function.i_2;

/**
 * Maps each JSON object to a PlaylistFull for ResultHandler.
 */
public final class PlaylistMapper implements i_2 {

    public static final PlaylistMapper INSTANCE = new PlaylistMapper();

    /** {@inheritDoc} */
    @Override public Object apply(Object o) {
        JSONObject jo = (JSONObject) o;
        PlaylistFull playlist;
        try {
            playlist = new PlaylistFull(jo);
        }
        catch (JSONException e) {
            // A JSONException maps this entry to null rather than failing the whole result.
            playlist = null;
        }
        return playlist;
    }
}
