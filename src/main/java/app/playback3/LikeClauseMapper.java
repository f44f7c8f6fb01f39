/*
 * Turns a column name into a SQL LIKE condition with one placeholder, so title becomes title LIKE
 * ?.
 */
package app.playback3;

import com.annimon.stream.function.Function;

public final class LikeClauseMapper implements Function {
    public static final LikeClauseMapper INSTANCE = new LikeClauseMapper();

    @Override
    public final Object apply(Object obj) {
        final String result;
        result = String.format("%s LIKE ?", (String) obj);
        return result;
    }
}
