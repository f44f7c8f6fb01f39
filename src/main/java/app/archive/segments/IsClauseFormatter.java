/*
 * Formats one column test: "col IS NULL" when the value is null, otherwise "col IS ?" with a
 * placeholder.
 */
package app.archive.segments;

import com.annimon.stream.function.BiFunction;

public final class IsClauseFormatter implements BiFunction<String, String, String> {

    public static final IsClauseFormatter INSTANCE = new IsClauseFormatter();

    @Override
    public String apply(String column, String value) {
        return String.format("%s IS %s", column,
                (value == null ? "NULL" : "?"));
    }
}
