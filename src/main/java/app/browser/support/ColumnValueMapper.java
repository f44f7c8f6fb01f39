package app.browser.support;

import android.content.ContentValues;

/**
 * Builds a one-entry ContentValues that maps the key to the given long.
 */
public final class ColumnValueMapper implements w1.u_2
{
    public final String key;

    public ColumnValueMapper(String key)
    {
        this.key = key;
    }

    @Override
    public Object a(long value)
    {
        final ContentValues contentValues = new ContentValues(1);
        contentValues.put(key, value);
        return contentValues;
    }
}
