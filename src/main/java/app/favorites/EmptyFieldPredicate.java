package app.favorites;

import android.text.TextUtils;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Predicate;

/**
 * Used negated in the fallback lookup, so that only episodes naming a DJ remain as candidates.
 */
public final class EmptyFieldPredicate implements Predicate {
    public static final EmptyFieldPredicate INSTANCE = new EmptyFieldPredicate();

    public EmptyFieldPredicate() {
        super();
    }

    /**
     * @param o The episode whose field to test.
     * @return True if the DJ field is null or empty.
     */
    @Override
    public boolean test(Object o) {
        ArchiveEpisodeLoader.Episode e = (ArchiveEpisodeLoader.Episode) o;
        return TextUtils.isEmpty(e.djName);
    }
}
