package app.archive.segments;

import android.content.ContentProviderResult;
import android.net.Uri;

import util.function.i_2;

public final class ResultUriExtractor4 implements i_2<ContentProviderResult, Uri> {

    public static final ResultUriExtractor4 INSTANCE = new ResultUriExtractor4();

    @Override
    public Uri apply(ContentProviderResult contentProviderResult) {
        // uri is set for insert results; update and delete results leave it null.
        return contentProviderResult.uri;
    }
}
