/*
 * Maps a ContentProviderResult to its uri field, which may be null; MessageHandler follows this
 * mapping with a not-null filter.
 */
package app.playback2;

import android.content.ContentProviderResult;
import com.annimon.stream.function.Function;

public final class ResultUriMapper implements Function {

    public static final ResultUriMapper INSTANCE = new ResultUriMapper();

    @Override
    public final Object apply(Object o) {
        ContentProviderResult v = (ContentProviderResult) o;
        int id = QueueFragment.DEFAULT_FLAGS;
        return v.uri;
    }
}
