package app.browser.support;

import android.content.ContentValues;

import com.annimon.stream.function.LongFunction;

// Wraps a long into a one-entry ContentValues under the given key
public final class LongToContentValues implements LongFunction
{
    public final String key;

    public LongToContentValues(String keyArg)
    {
        key = keyArg;
    }

    @Override
    public Object apply(final long id)
    {
        // Capacity 1 because exactly one pair is stored; key "id" with 42 gives {id=42}.
        final ContentValues row = new ContentValues(1);
        row.put(key, Long.valueOf(id));
        return row;
    }
}
