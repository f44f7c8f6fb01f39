/*
 * Turns one JSON object describing a home item into a HomeConfigLoader.HomeItem subclass. The item
 * type comes from the "type" string, either by exact enum name or through KeywordFilter. Its
 * ordinal then picks which keys are read and which item is built. Any failure, whether an unknown
 * type, a missing required key, or an ordinal outside 0 to 3, yields null rather than an
 * exception. The shared INSTANCE can be reused because apply keeps no state between calls.
 */
package app.feed2;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import okhttp3.HttpUrl;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

/**
 * Takes a JSONObject as its argument; any other object fails at the cast with a
 * ClassCastException, which apply does not catch.
 */
public final class LinkParser implements Function {

    public static final LinkParser INSTANCE = new LinkParser();

    // Parses one typed home item; null when the type is unknown or the JSON is malformed.
    @Override
    public final Object apply(Object o) {
        // Only JSONException is caught below, so this cast must succeed for apply to return
        // normally.
        JSONObject object = (JSONObject) o;
        HomeConfigLoader.HomeItem item = null;
        try {
            // A missing "type" key throws JSONException, and the result is null. Uppercasing uses
            // the root locale.
            String typeName = object.getString("type").toUpperCase(Locale.ROOT);
            HomeConfigLoader.HomeItem.ItemType type;
            try {
                type = HomeConfigLoader.HomeItem.ItemType.valueOf(typeName);
            }
            catch (IllegalArgumentException e) {
                // When no constant has this exact name, the first constant accepted by
                // KeywordFilter is used. If none matches, null is returned.
                var types = Stream.of(HomeConfigLoader.HomeItem.ItemType.values());
                // ObjFilter pulls from the iterator lazily, so only constants up to the first one
                // accepted by KeywordFilter are tested.
                var matchingTypes = new ObjFilter<>(types.iterator(), new KeywordFilter(typeName));
                Optional firstMatch;
                if (matchingTypes.hasNext()) {
                    Object match = matchingTypes.next();
                    firstMatch = Optional.of(match);
                }
                else {
                    firstMatch = Optional.empty();
                }
                type = (HomeConfigLoader.HomeItem.ItemType) firstMatch.orElse(null);
                if (type == null)
                    return item;
            }
            // Dispatches on ordinal rather than on constant, so reordering ItemType changes which
            // branch runs; ordinals above 3 fall through and leave item null.
            switch (type.ordinal()) {
                case 0:
                    item = new HomeConfigLoader.NewsItem();
                    break;
                case 1: {
                    // A nested "profile" object, when present, replaces the outer object for all
                    // of the following lookups, so "name" must then be inside it.
                    JSONObject profile = object.optJSONObject("profile");
                    if (profile != null)
                        object = profile;
                    String name = object.getString("name");
                    String screenName = object.optString("screen_name");
                    // A missing user_id becomes -1, and any negative id is stored as a null
                    // Integer; an item is built only if a non-empty screen_name or a non-negative
                    // id exists.
                    int userId = object.optInt("user_id", -1);
                    if (!TextUtils.isEmpty(screenName) || userId >= 0)
                        item = new HomeConfigLoader.TwitterItem(name, screenName,
                                userId < 0 ? null : Integer.valueOf(userId));
                    break;
                }
                case 2: {
                    JSONObject playlist = object.optJSONObject("playlist");
                    // Without a "playlist" object no item is built, and null is returned.
                    if (playlist != null) {
                        String shortName = playlist.getString("short_name");
                        String id = playlist.getString("id");
                        JSONObject externalUrls = playlist.optJSONObject("external_urls");
                        HttpUrl spotifyUrl;
                        if (externalUrls == null)
                            spotifyUrl = null;
                        else
                            spotifyUrl = HttpUrl.parse(externalUrls.optString("spotify"));
                        item = new HomeConfigLoader.SpotifyItem(shortName, id,
                                spotifyUrl == null ? null : Uri.parse(spotifyUrl.toString()));
                    }
                    break;
                }
                case 3: {
                    // "title" and "url" are required; either missing throws JSONException, and no
                    // item is built.
                    String title = object.getString("title");
                    Uri uri = Uri.parse(object.getString("url"));
                    boolean javascriptEnabled = object.optBoolean("javascript_enabled", false);
                    item = new HomeConfigLoader.WebItem(title, uri, javascriptEnabled);
                    break;
                }
            }
        }
        catch (JSONException ignored) {
        }
        return item;
    }
}
