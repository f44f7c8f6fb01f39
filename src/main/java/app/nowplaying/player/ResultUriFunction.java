/*
 * Maps a ContentProviderResult to its uri field. That field is null for results of operations that
 * report a count instead of an inserted row.
 */
package app.nowplaying.player;

import android.content.ContentProviderResult;

import com.annimon.stream.function.Function;

public final class ResultUriFunction implements Function {

    public static final ResultUriFunction INSTANCE = new ResultUriFunction();

    @Override
    public final Object apply(Object t) {
        return ((ContentProviderResult) t).uri;
    }
}
