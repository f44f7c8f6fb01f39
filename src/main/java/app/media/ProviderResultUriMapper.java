package app.media;

import android.content.ContentProviderResult;
import com.annimon.stream.function.Function;

/**
 * Maps each ContentProviderResult to its uri, which is null for results that carry an update count
 * instead.
 */
public final class ProviderResultUriMapper implements Function {

    public static final ProviderResultUriMapper instance = new ProviderResultUriMapper();

    @Override
    public final Object apply(Object arg0) {
        return ((ContentProviderResult) arg0).uri;
    }
}
