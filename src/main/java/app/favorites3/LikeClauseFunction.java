package app.favorites3;

import util.function.i_2;

public final class LikeClauseFunction implements i_2<String, String> {
    public static final LikeClauseFunction INSTANCE = new LikeClauseFunction();
    @Override
    public String apply(String column) {
        // For example, "title" becomes "title LIKE ?", and the value is bound separately.
        return String.format("%s LIKE ?", column);
    }
}
