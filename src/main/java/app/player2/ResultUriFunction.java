/*
 * Maps a content provider result to its uri, which insert operations fill and update or delete
 * results leave null.
 */
package app.player2;

import android.content.ContentProviderResult;
import android.net.Uri;

import com.annimon.stream.function.Function;

public final class ResultUriFunction implements Function<ContentProviderResult,Uri> {
    public static final ResultUriFunction INSTANCE = new ResultUriFunction();

    @Override
    public Uri apply(ContentProviderResult value) {
        return value.uri;
    }
}
