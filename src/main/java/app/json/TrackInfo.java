package app.json;

import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from a JSON object with a "track" member. Optional fields are null when they are absent or
 * empty.
 */
public final class TrackInfo {
    public final t.c_2<String> tags = new t.c_2<>(0);

    public final Uri trackUri;
    public final Uri artistUri;
    public final jf.b_2 duration;
    public final String albumTitle;
    public final String albumArtist;
    public final Uri albumUri;
    public final t.h_2<String, Uri> images = new t.h_2<>(4);
    public final Spanned summary;
    public final Boolean userLoved;

    public TrackInfo(JSONObject json) throws JSONException {
        JSONObject track = json.getJSONObject("track");
        // The name is read only so that a missing track name throws JSONException; the value is
        // not kept.
        track.getString("name");
        JSONObject artist = track.getJSONObject("artist");
        // Likewise, a missing artist object or artist name aborts construction.
        artist.getString("name");
        String trackUrl = track.optString("url");
        this.trackUri = TextUtils.isEmpty(trackUrl) ? null : Uri.parse(trackUrl);
        String artistUrl = artist.optString("url");
        this.artistUri = TextUtils.isEmpty(artistUrl) ? null : Uri.parse(artistUrl);
        long durationMs = track.optLong("duration", -1L);
        // A zero, negative or missing duration leaves duration null.
        this.duration = (durationMs <= 0L) ? null : jf.b_2.q(durationMs);
        JSONObject album = track.optJSONObject("album");
        if (album == null) {
            this.albumTitle = null;
            this.albumUri = null;
	    this.albumArtist = null;
        } else {
            // optString gives "" for a missing key, so the title and artist can be empty rather
            // than null.
            this.albumTitle = album.optString("title");
	    this.albumArtist = album.optString("artist");
            String albumUrl = album.optString("url");
            this.albumUri = TextUtils.isEmpty(albumUrl) ? null : Uri.parse(albumUrl);
            JSONArray image = album.optJSONArray("image");
            if (image != null) {
                v1.l_2 range = v1.l_2.B(0, image.length());
                w1.o_2 toObject = image::optJSONObject;
                z1.f_2 objects = new z1.f_2<>(range.b, toObject);
                Iterator iterator = new z1.u_2<>(objects, new w1.z_2());
                while (iterator.hasNext()) {
                    JSONObject item = (JSONObject) iterator.next();
                    String size = item.optString("size");
                    String text = item.optString("#text");
                    // Only entries whose size and URL are both present
                    if (v1.u_2.l0(new String[]{size, text}).h0(TextUtils::isEmpty, 2)) {
                        this.images.put(size, Uri.parse(text));
                    }
                }
            }
        }
        JSONObject topTags = track.optJSONObject("toptags");
        JSONArray tag = (topTags == null) ? null : topTags.optJSONArray("tag");
        if (tag != null) {
            v1.l_2 range = v1.l_2.B(0, tag.length());
            w1.o_2 toObject = tag::optJSONObject;
            z1.f_2 objects = new z1.f_2<>(range.b, toObject);
            z1.u_2 nonNullObjects = new z1.u_2<>(objects, new w1.z_2());
            z1.a0_2 names = new z1.a0_2<>(nonNullObjects, JsonNameFunction.INSTANCE);
            Iterator iterator = new z1.u_2<>(names, new w1.z_2());
            v1.a collector = v1.g_2.b();
            Object container = ((v1.g_2.g_3) collector).a.get();
            while (iterator.hasNext()) {
                Object name = iterator.next();
                ((v1.g_2.g_3) collector).b.a(container, name);
            }
            w1.i_2 finisher = ((v1.g_2.g_3) collector).c;
            tags.addAll((Collection) (finisher != null ? finisher.apply(container) : container));
        }
        JSONObject wiki = track.optJSONObject("wiki");
        String content = (wiki == null) ? null : wiki.optString("content");
        this.summary = TextUtils.isEmpty(content) ? null :
                z.a.r(content.replaceAll("\n", "<br/>"), 0);
        Boolean userLoved = null;
        try {
            // userLoved is set only when both userloved and userplaycount parse; if either is
            // missing it stays null. Any nonzero userloved counts as true.
            Boolean loved = track.getInt("userloved") != 0;
            track.getLong("userplaycount");
            userLoved = loved;
        } catch (JSONException ignored) {}
        this.userLoved = userLoved;
    }
}
