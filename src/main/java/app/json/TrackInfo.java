/*
 * Parses a track info JSON reply into final fields: links, duration, album details with images
 * keyed by size, tag names, an HTML summary and the user's loved flag. Only the track object, its
 * name, and its artist object with a name are required. Any other missing or malformed part
 * becomes null or leaves its collection empty. The image and tag arrays are walked with lazy
 * iterators that skip non-object entries.
 */
package app.json;

import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.core.text.HtmlCompat;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Duration;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

public final class TrackInfo {
    /**
     * Filled from the reply's tag array and left empty when there are no tags.
     */
    public final ArraySet<String> tags = new ArraySet<>(0);

    public final Uri trackUri;
    public final Uri artistUri;
    public final Duration duration;
    public final String albumTitle;
    public final String albumArtist;
    public final Uri albumUri;
    /**
     * Image URIs keyed by their size label.
     */
    public final ArrayMap<String, Uri> images = new ArrayMap<>(4);
    public final Spanned summary;
    public final Boolean userLoved;

    public TrackInfo(JSONObject json) throws JSONException {
        JSONObject track = json.getJSONObject("track");
        // The name values are discarded, but reading them makes the constructor throw
        // JSONException when the track or artist name is missing.
        track.getString("name");
        JSONObject artist = track.getJSONObject("artist");
        artist.getString("name");
        String trackUrl = track.optString("url");
        this.trackUri = TextUtils.isEmpty(trackUrl) ? null : Uri.parse(trackUrl);
        String artistUrl = artist.optString("url");
        this.artistUri = TextUtils.isEmpty(artistUrl) ? null : Uri.parse(artistUrl);
        long durationMs = track.optLong("duration", -1L);
        // A missing, zero or negative duration gives null; for example, 215000 becomes a Duration
        // of 3 min 35 s.
        this.duration = (durationMs <= 0L) ? null : Duration.ofMillis(durationMs);
        JSONObject album = track.optJSONObject("album");
        if (album == null) {
            this.albumTitle = null;
            this.albumUri = null;
	    this.albumArtist = null;
        } else {
            // Unlike the URL fields, title and artist keep whatever optString returns, so an
            // absent key gives a default string rather than null.
            this.albumTitle = album.optString("title");
	    this.albumArtist = album.optString("artist");
            String albumUrl = album.optString("url");
            this.albumUri = TextUtils.isEmpty(albumUrl) ? null : Uri.parse(albumUrl);
            JSONArray image = album.optJSONArray("image");
            if (image != null) {
                IntStream range = IntStream.range(0, image.length());
                IntFunction toObject = image::optJSONObject;
                IntMapToObj objects = new IntMapToObj<>(range.iterator(), toObject);
                Iterator iterator = new ObjFilter<>(objects, Predicate.Util.notNull());
                while (iterator.hasNext()) {
                    JSONObject item = (JSONObject) iterator.next();
                    String size = item.optString("size");
                    String text = item.optString("#text");
                    // Only entries whose size and URL are both present
                    if (Stream.of(new String[]{size, text}).noneMatch(TextUtils::isEmpty)) {
                        // A later entry with the same size label replaces the earlier one.
                        this.images.put(size, Uri.parse(text));
                    }
                }
            }
        }
        JSONObject topTags = track.optJSONObject("toptags");
        JSONArray tag = (topTags == null) ? null : topTags.optJSONArray("tag");
        if (tag != null) {
            IntStream range = IntStream.range(0, tag.length());
            IntFunction toObject = tag::optJSONObject;
            IntMapToObj objects = new IntMapToObj<>(range.iterator(), toObject);
            ObjFilter nonNullObjects = new ObjFilter<>(objects, Predicate.Util.notNull());
            ObjMap names = new ObjMap<>(nonNullObjects, JsonNameFunction.INSTANCE);
            Iterator iterator = new ObjFilter<>(names, Predicate.Util.notNull());
            Collector collector = Collectors.toList();
            Object container = ((Collector) collector).supplier().get();
            while (iterator.hasNext()) {
                Object name = iterator.next();
                ((Collector) collector).accumulator().accept(container, name);
            }
            Function finisher = ((Collector) collector).finisher();
            // Because the list is added to a set, a tag name that repeats is stored once.
            tags.addAll((Collection) (finisher != null ? finisher.apply(container) : container));
        }
        JSONObject wiki = track.optJSONObject("wiki");
        String content = (wiki == null) ? null : wiki.optString("content");
        this.summary = TextUtils.isEmpty(content) ? null :
                HtmlCompat.fromHtml(content.replaceAll("\n", "<br/>"), 0);
        Boolean userLoved = null;
        try {
            Boolean loved = track.getInt("userloved") != 0;
            // Both userloved and userplaycount must be present as numbers. If either is missing
            // the loved flag stays null; for example, userloved 1 alone gives null.
            track.getLong("userplaycount");
            userLoved = loved;
        } catch (JSONException ignored) {}
        this.userLoved = userLoved;
    }
}
