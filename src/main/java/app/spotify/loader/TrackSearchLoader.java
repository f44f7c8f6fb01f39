/*
 * Searches Spotify for tracks, either from field filters joined into one query or from a raw query
 * string, and parses each result page as a TrackPage.
 */
package app.spotify.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.json.SpotifyAuth.JsonParsers.PagingObject;
import app.json.SpotifyAuth.JsonParsers.TrackPage;

import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.Stream;

public final class TrackSearchLoader extends SearchLoader {
    public TrackSearchLoader(Context context, boolean beta,
                             SharedPreferences spotifyPreferences, String track, String artist,
                             String album, Integer year) {
        super(context, beta, spotifyPreferences, "track");

        // Join the non-empty field filters into one query
        String q = TextUtils.join(" ", Stream.of(
                TextUtils.isEmpty(track) ? null : String.format("track:\"%s\"", track),
                TextUtils.isEmpty(artist) ? null : String.format("artist:\"%s\"", artist),
                TextUtils.isEmpty(album) ? null : String.format("album:\"%s\"", album),
                year != null ? String.format("year:\"%s\"", year.toString()) : null
        ).withoutNulls().toArray(StringArrayFactory.INSTANCE)).trim();

        getRequestBuilder().addQueryParameter("q", q);
    }

    public TrackSearchLoader(Context context, boolean beta,
                             SharedPreferences spotifyPreferences, String q) {
        super(context, beta, spotifyPreferences, "track");

        // The raw query is added unchanged, with no quoting or field prefixes.
        getRequestBuilder().addQueryParameter("q", q);
    }


    @Override
    public PagingObject parsePage(JSONObject json) throws JSONException {
        return new TrackPage(json);
    }
}
