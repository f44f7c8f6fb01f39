/*
 * Maps a batch result to its uri field, which holds the new row's URI for an insert and may be
 * null for other operations.
 */
package app.archive.segments;

import android.content.ContentProviderResult;
import android.net.Uri;

import com.annimon.stream.function.Function;

public final class ResultUriExtractor4 implements Function<ContentProviderResult, Uri> {

    public static final ResultUriExtractor4 INSTANCE = new ResultUriExtractor4();

    @Override
    public Uri apply(ContentProviderResult contentProviderResult) {
        return contentProviderResult.uri;
    }
}
