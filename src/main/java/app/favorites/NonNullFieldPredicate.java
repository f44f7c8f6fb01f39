package app.favorites;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Predicate;

public final class NonNullFieldPredicate implements Predicate {
    public static final NonNullFieldPredicate INSTANCE = new NonNullFieldPredicate();

    public NonNullFieldPredicate() {
        super();
    }

    /**
     * @param o The episode whose field to test.
     * @return True if the title field is not <code>null</code>.
     */
    @Override
    public boolean test(Object o) {
        ArchiveEpisodeLoader.Episode e = (ArchiveEpisodeLoader.Episode) o;
        // Only null is rejected, so an empty program title still passes this test.
        return e.programTitle != null;
    }
}
