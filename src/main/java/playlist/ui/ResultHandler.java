/*
 * Handles the background results posted to AddToPlaylistDialog's handler, choosing a branch by
 * treating Message.what as a Step ordinal. Each branch does nothing once the dialog's signal is
 * cancelled. Otherwise it takes the JSONObjects from the result, parses each with the matching
 * mapper, drops failed parses and expects at most one. A parsed user goes to UserIdCallback, and a
 * parsed playlist goes to PlaylistLoaderStarter, which restarts the playlist loader. When nothing
 * parses, no action follows.
 */
package playlist.ui;

import android.os.Handler;
import android.os.Message;

import app.json.SpotifyAuth;

import org.json.JSONObject;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import com.annimon.stream.function.Predicate;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjFilter;

public final class ResultHandler implements Handler.Callback {

    public final AddToPlaylistDialog host;

    public ResultHandler(AddToPlaylistDialog host) { this.host = host; }

    /** {@inheritDoc} */
    @Override public boolean handleMessage(Message m) {
        AddToPlaylistDialog host = this.host;

        Optional user = Optional.empty();
        Optional playlist = Optional.empty();

        // A what outside the Step ordinals, such as 2, throws ArrayIndexOutOfBoundsException here.
        switch (AddToPlaylistDialog.Step.values()[m.what]) {
            case ON_POST_EXECUTE_GET_USER_PROFILE: {
                if (!host.cancellation.isCanceled()) {
                    SpotifyAuth.Result result = (SpotifyAuth.Result) m.obj;
                    // A null result or null objects gives an empty stream, and select drops
                    // entries that are not JSONObjects.
                    Stream objects = Stream.ofNullable(result != null ? result.objects : null).select(JSONObject.class);
                    ObjMap mapped = new ObjMap<>(objects.iterator(), UserProfileMapper.INSTANCE);
                    ObjFilter users = new ObjFilter<>(mapped, Predicate.Util.notNull());
                    // At most one parsed object is expected
                    if (users.hasNext()) {
                        Object first = users.next();
                        if (users.hasNext()) {
                            throw new IllegalStateException("Stream contains more than one element");
                        }
                        user = Optional.of(first);
                    }
                    UserIdCallback callback = new UserIdCallback(host);
                    Object value = user.orElse(null);
                    // user is empty when nothing parsed, so the callback runs only with a real
                    // CurrentUser.
                    if (value != null) {
                        callback.accept(value);
                    }
                    break;
                }
                break;
            }
            case ON_POST_EXECUTE_CREATE_PLAYLIST:
                if (!host.cancellation.isCanceled()) {
                    SpotifyAuth.Result result = (SpotifyAuth.Result) m.obj;
                    Stream objects = Stream.ofNullable(result != null ? result.objects : null).select(JSONObject.class);
                    ObjMap mapped = new ObjMap<>(objects.iterator(), PlaylistMapper.INSTANCE);
                    ObjFilter playlists = new ObjFilter<>(mapped, Predicate.Util.notNull());
                    // At most one parsed object is expected
                    if (playlists.hasNext()) {
                        Object first = playlists.next();
                        if (playlists.hasNext()) {
                            throw new IllegalStateException("Stream contains more than one element");
                        }
                        playlist = Optional.of(first);
                    }
                    PlaylistLoaderStarter starter = new PlaylistLoaderStarter(host);
                    Object value = playlist.orElse(null);
                    // As with the user branch, the loader is restarted only when a playlist
                    // actually parsed.
                    if (value != null) {
                        starter.accept(value);
                    }
                    break;
                }
                break;
            default: throw new IllegalArgumentException();
        }
        // Always true, so Handler does not pass the message on to its own handleMessage.
        return true;
    }
}
