/*
 * Extracts the uri field of a batch result; for an insert this is the new row, and for other
 * operations it may be null.
 */
package app.archive.segments;

import android.content.ContentProviderResult;
import android.net.Uri;

import com.annimon.stream.function.Function;

public final class ResultUriMapper implements Function<ContentProviderResult, Uri> {

    public static final ResultUriMapper INSTANCE = new ResultUriMapper();

    @Override
    public Uri apply(ContentProviderResult contentProviderResult) {
        return contentProviderResult.uri;
    }
}
