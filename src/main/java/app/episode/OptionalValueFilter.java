package app.episode;

import org.threeten.bp.Duration;
import com.annimon.stream.function.Predicate;

/**
 * Predicate over seek history entries that is true when an entry's position equals the Duration
 * given at construction.
 */
public final class OptionalValueFilter implements Predicate {
    public final Duration duration;

    /**
     * Constructor
     *
     * @param duration Expected duration
     */
    public OptionalValueFilter(Duration duration) {
        this.duration = duration;
    }

    @Override
    public final boolean test(final Object o) {
        // Duration.equals compares seconds and nanoseconds, so durations of equal length match. A
        // null position throws NullPointerException.
        return ((MediaSessionCallback.SeekHistoryEntry) o).position.equals(this.duration);
    }
}
