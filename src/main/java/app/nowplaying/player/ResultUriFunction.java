package app.nowplaying.player;

import android.content.ContentProviderResult;

import util.function.i_2;

public final class ResultUriFunction implements i_2 {

    public static final ResultUriFunction INSTANCE = new ResultUriFunction();

    @Override
    public final Object apply(Object t) {
        // Returns the result's uri field, which is null for results that are not inserts.
        return ((ContentProviderResult) t).uri;
    }
}
