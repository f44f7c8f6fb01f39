/*
 * Holds the shared JSON media type with a UTF-8 charset and a helper that parses a string into an
 * OkHttp HttpUrl, which is null for text that is not a well-formed URL.
 */
package app.util2;

import androidx.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

public final class MediaTypes {
    public static final MediaType JSON_TYPE;

    static {
        MediaType.get("image/jpeg");
        MediaType.get("image/gif");
        JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    }

    /**
     * Null input returns null without calling HttpUrl.parse.
     */
    @Nullable public static HttpUrl parseMediaType(@Nullable final String string) {
        return string == null ? null : HttpUrl.parse(string);
    }
}
