package app.archive.segments;

import util.function.b_2;

public final class IsClauseFormatter implements b_2<String, String, String> {

    public static final IsClauseFormatter INSTANCE = new IsClauseFormatter();

    @Override
    public String a(String column, String value) {
        // A null value is written inline as NULL, so no bind argument goes with it.
        return String.format("%s IS %s", column,
                (value == null ? "NULL" : "?"));
    }
}
