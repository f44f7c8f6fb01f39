/*
 * A stream mapping function that reads one column of each ContentValues row as a Long.
 */
package app.browser.support;

import android.content.ContentValues;

import com.annimon.stream.function.Function;

public final class ContentValuesLongExtractor implements Function
{
    public final String key;

    public ContentValuesLongExtractor(String key)
    {
        this.key = key;
    }

    @Override
    public Object apply(Object o)
    {
        final ContentValues contentValues = (ContentValues) o;
        // Gives null when the key is absent or cannot be read as a long; SongLoader filters those
        // nulls out.
        return contentValues.getAsLong(key);
    }
}
