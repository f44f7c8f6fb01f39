package app.browser.support;

import android.content.ContentValues;

import util.function.i_2;

/**
 * Reads columnName from a ContentValues as a Long, giving null when absent.
 */
public final class ColumnLongGetter implements i_2 {

    public final String columnName;

    @Override
    public final Object apply(Object cs) { return ((ContentValues) cs).getAsLong(columnName); }

    public ColumnLongGetter(String columnName) { this.columnName = columnName; }
}
