/*
 * Maps each ContentProviderResult to its uri, which is null for results that carry a count
 * instead.
 */
package app.media;

import android.content.ContentProviderResult;
import com.annimon.stream.function.Function;

public final class ContentResultUriMapper implements Function {

    public static final ContentResultUriMapper instance =
        new ContentResultUriMapper();

    @Override
    public final Object apply(Object arg0) {
        return ((ContentProviderResult) arg0).uri;
    }
}
