package app.lastfm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.feed.JsonLoader;
import app.json.LastFmUtil;
import app.json.TrackInfo;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.ResponseBody;

/**
 * Loads track.getInfo for one track and artist. With a user name the answer also says whether
 * that user loved the track.
 */
public final class TrackInfoLoader extends JsonLoader<TrackInfo> {
    public final SharedPreferences preferences;
    public final String track;
    public final String artist;
    public final boolean autoCorrect;
    /**
     * When set, nothing is loaded without a stored Last.fm session.
     */
    public boolean authenticatedUserRequired;
    @Nullable public String userName;

    public TrackInfoLoader(Context context, @Nullable SharedPreferences preferences, boolean autoRefresh,
            String track, String artist, boolean autoCorrect) {
        super(context, autoRefresh);
        this.preferences = preferences != null ? preferences : PreferenceManager.getDefaultSharedPreferences(context);
        this.track = track;
        this.artist = artist;
        this.autoCorrect = autoCorrect;
    }

    @Override
    public TrackInfo loadInBackground() {
        if (authenticatedUserRequired && !LastFmUtil.hasSession(getContext(), preferences)) {
            return null;
        }
        try {
            request = LastFmUtil.createTrackInfoRequest(track, artist, autoCorrect, userName)
                    .fillUrl(LastFmUtil.createApiUrlBuilder())
                    .build();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return super.loadInBackground();
    }

    @Override
    public TrackInfo parseBody(TrackInfo previous, ResponseBody body) throws IOException, JSONException {
        return new TrackInfo(new JSONObject(body.string()));
    }
}
