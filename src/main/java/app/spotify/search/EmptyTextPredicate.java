/*
 * Accepts a track whose id is null or empty, as TextUtils.isEmpty judges it, so negating it keeps
 * only tracks that carry an ID.
 */
package app.spotify.search;

import android.text.TextUtils;

import app.json.SpotifyAuth;
import com.annimon.stream.function.Predicate;

public final class EmptyTextPredicate implements Predicate {
    public static final EmptyTextPredicate INSTANCE = new EmptyTextPredicate();

    public EmptyTextPredicate() {
        super();
    }

    @Override
    public boolean test(Object o) {
        SpotifyAuth.JsonParsers.Track track = (SpotifyAuth.JsonParsers.Track) o;
        return TextUtils.isEmpty(track.id);
    }
}
