/*
 * Function that maps a ContentProviderResult to its uri. The uri is set for insert results and
 * null for results that carry only a count.
 */
package app.playlist;

import android.content.ContentProviderResult;

import com.annimon.stream.function.Function;

public final class ProviderResultUriMapper
        implements Function {
    public static final app.playlist.ProviderResultUriMapper INSTANCE = new app.playlist.ProviderResultUriMapper();

    @Override
    public Object apply(Object item) {
        return ((ContentProviderResult)item).uri;
    }
}
