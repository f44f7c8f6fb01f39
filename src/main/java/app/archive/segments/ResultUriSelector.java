/*
 * Selects the uri of each batch result; inserts carry the new row's URI there, while other
 * operations may leave it null.
 */
package app.archive.segments;

import android.content.ContentProviderResult;
import android.net.Uri;

import com.annimon.stream.function.Function;

public final class ResultUriSelector implements Function<ContentProviderResult, Uri> {

    public static final ResultUriSelector INSTANCE = new ResultUriSelector();

    @Override
    public Uri apply(ContentProviderResult contentProviderResult) {
        return contentProviderResult.uri;
    }
}
