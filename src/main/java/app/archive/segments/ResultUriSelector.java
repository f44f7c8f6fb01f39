package app.archive.segments;

import android.content.ContentProviderResult;
import android.net.Uri;

import util.function.i_2;

public final class ResultUriSelector implements i_2<ContentProviderResult, Uri> {

    public static final ResultUriSelector INSTANCE = new ResultUriSelector();

    @Override
    public Uri apply(ContentProviderResult contentProviderResult) {
        // Null unless the result came from an insert.
        return contentProviderResult.uri;
    }
}
