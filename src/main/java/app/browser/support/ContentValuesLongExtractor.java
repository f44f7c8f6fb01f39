package app.browser.support;

import android.content.ContentValues;

import util.function.i_2;

/**
 * Returns null when the key is absent or its value cannot be converted to a Long.
 */
public final class ContentValuesLongExtractor implements i_2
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
        return contentValues.getAsLong(key);
    }
}
