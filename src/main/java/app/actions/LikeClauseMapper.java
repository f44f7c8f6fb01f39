/*
 * Turns a qualified column name into a parameterized clause, so name X becomes "X LIKE ?", one
 * clause per searched field.
 */
package app.actions;

import com.annimon.stream.function.Function;

public final class LikeClauseMapper implements Function {

    public static final LikeClauseMapper INSTANCE = new LikeClauseMapper();

    @Override
    public final Object apply(Object first) {
        String qualifiedName = (String) first;
        return String.format("%s LIKE ?", qualifiedName);
    }

}
