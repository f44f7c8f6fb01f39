/*
 * Turns a column name into a parameterized SQL LIKE clause, e.g. "title" becomes "title LIKE ?",
 * with the pattern supplied as a selection argument.
 */
package app.favorites3;

import com.annimon.stream.function.Function;

public final class LikeClauseFunction implements Function<String, String> {
    public static final LikeClauseFunction INSTANCE = new LikeClauseFunction();
    @Override
    public String apply(String column) {
        return String.format("%s LIKE ?", column);
    }
}
