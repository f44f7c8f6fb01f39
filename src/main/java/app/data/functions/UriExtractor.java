package app.data.functions;

import android.content.ContentProviderResult;
import android.net.Uri;

public final class UriExtractor implements w1.i_2<ContentProviderResult, Uri> {
	@Override public final Uri apply(ContentProviderResult result) {
		// A result that carries a count instead of a URI yields null.
		return result.uri;
	}
	
	public static final UriExtractor INSTANCE = new UriExtractor();
}
