/*
 * Parses one JSONObject into a CurrentUser, returning null when the constructor throws
 * JSONException, so ResultHandler's notNull filter drops it. INSTANCE is shared because the mapper
 * keeps no state.
 */
package playlist.ui;

import app.json.SpotifyAuth.JsonParsers.CurrentUser;

import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.function.Function;

public final class UserProfileMapper implements Function {

    public static final UserProfileMapper INSTANCE = new UserProfileMapper();

    /** {@inheritDoc} */
    @Override public Object apply(Object o) {
        JSONObject jo = (JSONObject) o;
        CurrentUser user;
        try {
            user = new CurrentUser(jo);
        }
        catch (JSONException e) {
            user = null;
        }
        return user;
    }
}
