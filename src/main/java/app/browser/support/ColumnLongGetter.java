/*
 * Function that maps a ContentValues row to the Long stored under columnName, or null when
 * getAsLong finds the key missing or unconvertible.
 */
package app.browser.support;

import android.content.ContentValues;

import com.annimon.stream.function.Function;

public final class ColumnLongGetter implements Function {

    public final String columnName;

    @Override
    public final Object apply(Object cs) { return ((ContentValues) cs).getAsLong(columnName); }

    public ColumnLongGetter(String columnName) { this.columnName = columnName; }
}
