/*
 * Parses an oEmbed JSON response into an immutable OEmbedInfo holding its type, URL fields, text
 * fields and the raw JSON object. Fetching, caching and redelivery come from JsonLoader, so this
 * class only reads the body.
 */
package app.feed;

import android.content.Context;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import app.util.AppHelpers;
import app.util2.MediaTypes;

public final class OEmbedLoader extends JsonLoader<OEmbedLoader.OEmbedInfo> {

    public OEmbedLoader(final Context context, boolean autoRefresh) {
        super(context, autoRefresh);
    }

    @Override
    public OEmbedInfo parseBody(OEmbedInfo value, ResponseBody body)
            throws IOException, JSONException {
        // The previous value is not used; each response builds a new OEmbedInfo from the whole
        // body read as a string.
        String text = body.string();
        JSONObject json = new JSONObject(text);
        // type is required: getString throws JSONException when it is absent, and JsonLoader turns
        // that into a null result.
        String type = json.getString("type");
        // optString returns an empty string for an absent key, so a missing url, title or
        // thumbnail never throws.
        HttpUrl url = MediaTypes.parseMediaType(AppHelpers.emptyToNull(json.optString("url")));
        String title = AppHelpers.emptyToNull(json.optString("title"));
        String description = AppHelpers.emptyToNull(json.optString("description"));
        HttpUrl thumbnailUrl = MediaTypes.parseMediaType(
                AppHelpers.emptyToNull(json.optString("thumbnail_url")));
        HttpUrl playThumbnailUrl = MediaTypes.parseMediaType(
                AppHelpers.emptyToNull(json.optString("thumbnail_url_with_play_button")));
        String html = AppHelpers.emptyToNull(json.optString("html"));
        return new OEmbedInfo(type, json, url, title, description, thumbnailUrl, playThumbnailUrl, html);
    }

    /**
     * Value holder compared field by field; because equality includes raw and JSONObject does not
     * override equals, two infos are equal only when they share the same raw object.
     */
    public static final class OEmbedInfo {
        public final String type;
        public final HttpUrl url;
        public final JSONObject raw;
        public final String title;
        public final String description;
        public final String html;
        public final HttpUrl thumbnailUrl;
        public final HttpUrl playThumbnailUrl;

        private OEmbedInfo(String type, JSONObject raw, HttpUrl url, String title,
                String description, HttpUrl thumbnailUrl, HttpUrl playThumbnailUrl, String html) {
            this.type = type;
            this.raw = raw;
            this.url = url;
            this.title = title;
            this.description = description;
            this.thumbnailUrl = thumbnailUrl;
            this.playThumbnailUrl = playThumbnailUrl;
            this.html = html;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            OEmbedInfo that = (OEmbedInfo) obj;
            return Objects.equals(this.type, that.type) &&
                    Objects.equals(this.raw, that.raw) &&
                    Objects.equals(this.url, that.url) &&
                    Objects.equals(this.title, that.title) &&
                    Objects.equals(this.description, that.description) &&
                    Objects.equals(this.thumbnailUrl, that.thumbnailUrl) &&
                    Objects.equals(this.playThumbnailUrl, that.playThumbnailUrl) &&
                    Objects.equals(this.html, that.html);
        }

        /**
         * Hashes exactly the fields equals compares, so equal infos hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(type, raw, url, title, description, thumbnailUrl, playThumbnailUrl,
                    html);
        }
    }

}
