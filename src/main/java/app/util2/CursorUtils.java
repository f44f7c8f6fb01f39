/*
 * Helpers for moving data between Cursors and ContentValues: null-aware single-column reads,
 * copying the current row or every remaining row into ContentValues, typed reads with defaults,
 * and joining clauses with an operator. Row copying is driven by a map from column name to a
 * cursor type code, where -1 or null means the column's own type. cursorToContentValues and
 * cursorToContentValuesList both hand each row to copyCursorRow. Only cursorToContentValuesList
 * moves the cursor, advancing it past the last row.
 */
package app.util2;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Collectors;

public final class CursorUtils {
    public static final ArrayMap<String, Integer> SORT_DIRECTIONS;

    static {
        SORT_DIRECTIONS = new ArrayMap<>(2);
        // On API levels below 26 the map stays empty, so lookups of "ASC" or "DESC" return null
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SORT_DIRECTIONS.put("ASC", 0);
            SORT_DIRECTIONS.put("DESC", 1);
        }
    }

    /**
     * Joins the clauses with the trimmed operator surrounded by spaces; returns null when nothing is left to join.
     */
    public static String joinWithOperator(String operator, String... clauses) {
        // TextUtils.isEmpty drops both null and empty clauses, so ("AND", "a", "", null, "b")
        // keeps only a and b.
        Stream stream = Stream.of(clauses).filterNot(TextUtils::isEmpty);
        ParenthesizedString function = ParenthesizedString.INSTANCE;
        // Each surviving clause passes through ParenthesizedString.INSTANCE, and the mapped
        // results are drained into list in order.
        ObjMap iterator = new ObjMap<>(stream.iterator(), function);
        ArrayList list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        // Copy the collected elements into a String array
        Object[] array = new Object[0];
        try {
            // Sizing the array to exactly size slots lets list.toArray fill it in place; if
            // Arrays.copyOf is missing at runtime, the catch builds an array of the same size and
            // component type reflectively.
            array = Arrays.copyOf(array, size);
        } catch (NoSuchMethodError e) {
            Object[] copy = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
            System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
            array = copy;
        }
        Object[] filled = list.toArray(array);
        String[] parts = new String[size];
        // Copying into String[] checks each element: one that is not a String makes
        // System.arraycopy throw ArrayStoreException.
        System.arraycopy(filled, 0, parts, 0, size);
        // A single surviving clause comes back mapped but with no operator; only two or more get
        // the padded operator between them.
        return size == 0 ? null
                : TextUtils.join(new StringBuilder(" ").append(operator.trim()).append(" ").toString(), parts);
    }

    /**
     * Skips both null and empty values, whereas putIfNotNull below stores an empty string and
     * skips only null.
     */
    public static void putIfNotEmpty(final ContentValues out, final String key, final CharSequence value) {
        if (!TextUtils.isEmpty(value)) {
            out.put(key, value.toString());
        }
    }

    public static void putIfNotNull(final ContentValues out, final String key, final CharSequence value) {
        if (value != null) {
            out.put(key, value.toString());
        }
    }

    public static String getStringOrNull(final Cursor cursor, final int index) {
        // Reading a NULL column with getString or getInt is implementation-defined, so isNull is
        // checked first to return a Java null.
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    public static Integer getIntOrNull(final Cursor cursor, final int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    public static String getStringOrNullByName(final Cursor cursor, String columnName) {
        // A column name the cursor lacks makes getColumnIndexOrThrow throw
        // IllegalArgumentException instead of reading as null.
        final int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    public static Integer getIntOrNullByName(final Cursor cursor, String columnName) {
        final int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    public static Long getLongOrNullByName(final Cursor cursor, String columnName) {
        final int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    public static ContentValues cursorToContentValues(Cursor c, String[] columns) {
        Map<String, Integer> mapping = null;
        // Explicit columns each map to -1 through DefaultIndexFunction, so only those columns are
        // copied, each with its cursor type; a null array copies every column.
        if (columns != null) {
            Stream stream = Stream.of(columns);

            DefaultIndexFunction instance1 = DefaultIndexFunction.INSTANCE;
            StringIdentity instance2 = StringIdentity.INSTANCE;

            mapping = (Map<String, Integer>) stream
                    .collect(Collectors.toMap(instance2, instance1));
        }
        // Reads only the row the cursor is on; the caller must position it first, as nothing here
        // moves it.
        int columnCount = c.getColumnCount();
        ContentValues values = new ContentValues(columnCount);
        // With zero columns the copy is skipped and an empty ContentValues is returned.
        if (columnCount > 0) {
            copyCursorRow(c, mapping, values);
        }
        return values;
    }

    public static void copyCursorRow(Cursor c, Map<String, Integer> mapping, ContentValues out) {
        // A null mapping becomes every cursor column mapped to -1; the reassignment is local, so a
        // caller passing null gets this rebuild on every call.
        if (mapping == null) {
            mapping = (Map<String, Integer>) Stream.of(c.getColumnNames())
                    .collect(Collectors.toMap(IdentityStringFunction.INSTANCE, MissingValueFunction.INSTANCE));
        }

        for (Map.Entry<String, Integer> entry : mapping.entrySet()) {
            final String field = entry.getKey();
            final Integer type = entry.getValue();
            // Each key must name an existing column, or getColumnIndexOrThrow throws
            // IllegalArgumentException.
            final int index = c.getColumnIndexOrThrow(field);
            final int colType;

            // -1 or no type means: use the cursor's own column type
            if (type == null || type.intValue() == -1) {
                colType = c.getType(index);
            } else {
                // An explicit type forces that getter whatever the stored type; type 3 on an
                // integer column reads it through getString.
                colType = type.intValue();
            }

            switch (colType) {
                // 0, 3 and 4 match Cursor.FIELD_TYPE_NULL, FIELD_TYPE_STRING and FIELD_TYPE_BLOB;
                // integers are stored as long and floats as float.
                case 0:
                    out.putNull(field);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    out.put(field, c.getLong(index));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    out.put(field, c.getFloat(index));
                    break;
                case 3:
                    out.put(field, c.getString(index));
                    break;
                case 4:
                    out.put(field, c.getBlob(index));
                    break;
                default:
                    // Any other code, such as an explicit type of 5, throws IllegalStateException
                    // after earlier fields were already written to out.
                    throw new IllegalStateException();
            }
        }
    }

    public static ArrayList<ContentValues> cursorToContentValuesList(Cursor c, Map<String, Integer> mapping) {
        // getCount only sizes the list; reading starts after the current position, so a fresh
        // cursor at -1 yields every row.
        ArrayList<ContentValues> values = new ArrayList<ContentValues>(c.getCount());
        while (c.moveToNext()) {
            int columnCount = c.getColumnCount();
            ContentValues rowValues = new ContentValues(columnCount);
            if (columnCount > 0) {
                copyCursorRow(c, mapping, rowValues);
            }
            // A row with no columns still adds an empty ContentValues, so the list holds one entry
            // per row visited.
            values.add(rowValues);
        }
        return values;
    }

    public static Boolean getAsBooleanOr(ContentValues t, String columnName, Boolean defaultValue) {
        final Boolean value;
        if ((value = t.getAsBoolean(columnName)) != null) {
            return value;
        }
        return defaultValue;
    }

    public static Instant getAsTimestampOr(ContentValues t, String columnName, Instant defaultValue) {
        final Long value;
        if ((value = t.getAsLong(columnName)) != null) {
            // The value is seconds since the epoch: 90 gives the instant 90 s after it, while the
            // millisecond variant below reads 90 as 0.09 s.
            return Instant.ofEpochSecond((long) value);
        }
        return defaultValue;
    }

    public static Instant getAsMillisTimestampOr(ContentValues t, String columnName, Instant defaultValue) {
        final Long value;
        if ((value = t.getAsLong(columnName)) != null) {
            return Instant.ofEpochMilli((long) value);
        }
        return defaultValue;
    }

    public static Duration getAsMillisDurationOr(ContentValues t, String columnName, Duration defaultValue) {
        final Long value;
        if ((value = t.getAsLong(columnName)) != null) {
            // For example 1500 gives a duration of 1.5 s.
            return Duration.ofMillis((long) value);
        }
        return defaultValue;
    }

    public static Uri getAsUriOr(ContentValues t, String columnName, Uri defaultValue) {
        final String value;
        if ((value = t.getAsString(columnName)) != null) {
            return Uri.parse(value);
        }
        return defaultValue;
    }

    public static Uri getUriOr(Cursor c, int columnIndex, Uri defaultValue) {
        if (c.isNull(columnIndex)) {
            return defaultValue;
        }
        final String value = c.getString(columnIndex);
        // The default covers both a NULL column and a null string from getString.
        return value != null ? Uri.parse(value) : defaultValue;
    }

    public static Boolean getBooleanOr(Cursor c, int columnIndex, Boolean defaultValue) {
        // Any nonzero integer reads as true, so 2 and -1 both give TRUE; NULL gives the default.
        return c.isNull(columnIndex) ? defaultValue : Boolean.valueOf(c.getInt(columnIndex) != 0);
    }

    public static ArrayMap<String, Integer> getColumnIndexMap(Cursor c, String[] columns) {
        String[] columnNames = c.getColumnNames();
        ArrayMap<String, Integer> map = new ArrayMap<>(columnNames.length);
        // Every column name the cursor reports is mapped to the index getColumnIndexOrThrow
        // returns for it.
        for (String col : columnNames) {
            map.put(col, c.getColumnIndexOrThrow(col));
        }
        return map;
    }
}
