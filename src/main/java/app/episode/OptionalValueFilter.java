package app.episode;

import jf.b_2;

/**
 * Accepts a SeekHistoryEntry whose position equals duration.
 */
public final class OptionalValueFilter implements w1.a0_2 {
    public final b_2 duration;

    /**
     * Constructor
     *
     * @param duration Expected duration
     */
    public OptionalValueFilter(b_2 duration) {
        this.duration = duration;
    }

    @Override
    public final boolean test(final Object o) {
        // Compares with equals, so position must be non-null.
        return ((MediaSessionCallback.SeekHistoryEntry) o).position.equals(this.duration);
    }
}
