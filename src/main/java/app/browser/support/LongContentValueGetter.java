/*
 * ToLongFunction that reads one column, named at construction, out of each ContentValues it is
 * given.
 */
package app.browser.support;

import android.content.ContentValues;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.ToLongFunction;

public final class LongContentValueGetter implements ToLongFunction<ContentValues> {
    public final String key;

    public LongContentValueGetter(String key) {
        this.key = key;
    }

    @Override
    public long applyAsLong(ContentValues values) {
        final String TAG = PlayerMediaBrowserService.TAG;
        final String key = this.key;

        // getAsLong returns null when the key is missing or cannot be converted. Unboxing that
        // null into the long result then throws NullPointerException.
        return values.getAsLong(key);
    }
}
