package app.episode;

/**
 * Wraps a term as a substring LIKE pattern, e.g. "jazz" becomes "%jazz%".
 */
public final class LikePatternMapper implements w1.i_2 {
    public static final LikePatternMapper INSTANCE = new LikePatternMapper();

    @Override
    public final Object apply(final Object o) {
        return String.format("%%%s%%", (String) o);
    }
}
