package playlist.ui;

import android.os.Handler;
import android.os.Message;

import app.json.SpotifyAuth;

import org.json.JSONObject;

import v1.r_2;
import v1.u_2;

import util.function.z_2;

import z1.a0_2;

/**
 * Dispatches the dialog's background results. Each message's what is a Step ordinal.
 */
public final class ResultHandler implements Handler.Callback {

    public final AddToPlaylistDialog host;

    public ResultHandler(AddToPlaylistDialog host) { this.host = host; }

    /** {@inheritDoc} */
    @Override public boolean handleMessage(Message m) {
        AddToPlaylistDialog host = this.host;

        r_2 user = r_2.b;
        r_2 playlist = r_2.b;

        // fetchCurrentUser is passed a literal 0, which only matches while
        // ON_POST_EXECUTE_GET_USER_PROFILE stays first in Step.
        switch (AddToPlaylistDialog.Step.values()[m.what]) {
            case ON_POST_EXECUTE_GET_USER_PROFILE: {
                // Results that arrive after the dialog cancelled its work are dropped.
                if (!host.cancellation.isCanceled()) {
                    SpotifyAuth.Result result = (SpotifyAuth.Result) m.obj;
                    // A missing result passes null on instead of dereferencing it.
                    u_2 objects = u_2.o0(result != null ? result.objects : null).q0(JSONObject.class);
                    a0_2 mapped = new a0_2<>(objects.b, UserProfileMapper.INSTANCE);
                    z1.u_2 users = new z1.u_2<>(mapped, new z_2());
                    // At most one parsed object is expected
                    if (users.hasNext()) {
                        Object first = users.next();
                        // A second parsed element is a hard error, not silently ignored.
                        if (users.hasNext()) {
                            throw new IllegalStateException("Stream contains more than one element");
                        }
                        user = new r_2<>(first);
                    }
                    UserIdCallback callback = new UserIdCallback(host);
                    Object value = user.a;
                    if (value != null) {
                        callback.a(value);
                    }
                    break;
                }
                break;
            }
            // A created playlist is handed to PlaylistLoaderStarter, which calls loader id 0
            // again.
            case ON_POST_EXECUTE_CREATE_PLAYLIST:
                if (!host.cancellation.isCanceled()) {
                    SpotifyAuth.Result result = (SpotifyAuth.Result) m.obj;
                    u_2 objects = u_2.o0(result != null ? result.objects : null).q0(JSONObject.class);
                    a0_2 mapped = new a0_2<>(objects.b, PlaylistMapper.INSTANCE);
                    z1.u_2 playlists = new z1.u_2<>(mapped, new z_2());
                    // At most one parsed object is expected
                    if (playlists.hasNext()) {
                        Object first = playlists.next();
                        if (playlists.hasNext()) {
                            throw new IllegalStateException("Stream contains more than one element");
                        }
                        playlist = new r_2<>(first);
                    }
                    PlaylistLoaderStarter starter = new PlaylistLoaderStarter(host);
                    Object value = playlist.a;
                    if (value != null) {
                        starter.a(value);
                    }
                    break;
                }
                break;
            default: throw new IllegalArgumentException();
        }
        // Returning true keeps the Handler from running its own handleMessage as well.
        return true;
    }
}
