package app.playlist3;

import android.content.ContentValues;

import com.annimon.stream.function.Function;

/**
 * Extracts the {@link java.lang.Long} value of a named column from
 * {@link android.content.ContentValues}.
 */
public final class ColumnValueExtractor implements Function<ContentValues, Long> {

    public final String columnName;


    public ColumnValueExtractor(String name) {
        columnName = name;
    }


    @Override
    public final Long apply(ContentValues arg) {
        // Null when the column is absent or its value cannot be read as a Long.
        return arg.getAsLong(columnName);
    }

}
