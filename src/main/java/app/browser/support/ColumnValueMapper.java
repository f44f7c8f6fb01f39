/*
 * Turns a long into a one-entry ContentValues keyed by the column name given to the constructor.
 */
package app.browser.support;

import android.content.ContentValues;
import com.annimon.stream.function.LongFunction;

public final class ColumnValueMapper implements LongFunction
{
    public final String key;

    public ColumnValueMapper(String key)
    {
        this.key = key;
    }

    @Override
    public Object apply(long value)
    {
        // A capacity of one fits the single value put below.
        final ContentValues contentValues = new ContentValues(1);
        contentValues.put(key, value);
        return contentValues;
    }
}
