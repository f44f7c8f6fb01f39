package app.playback2;

import android.content.ContentProviderResult;

/**
 * Returns the result's uri, which is null for results that carry only a count.
 */
public final class ResultUriMapper implements w1.i_2 {

    public static final ResultUriMapper INSTANCE = new ResultUriMapper();

    @Override
    public final Object apply(Object o) {
        ContentProviderResult v = (ContentProviderResult) o;
        int id = QueueFragment.DEFAULT_FLAGS;
        return v.uri;
    }
}
