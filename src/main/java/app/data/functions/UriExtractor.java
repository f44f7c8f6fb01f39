/*
 * Function mapping a ContentProviderResult to its uri field; results without a uri yield null,
 * which MessageDispatcher filters out.
 */
package app.data.functions;

import android.content.ContentProviderResult;
import android.net.Uri;
import com.annimon.stream.function.Function;

public final class UriExtractor implements Function<ContentProviderResult, Uri> {
	@Override public final Uri apply(ContentProviderResult result) {
		return result.uri;
	}
	
	public static final UriExtractor INSTANCE = new UriExtractor();
}
