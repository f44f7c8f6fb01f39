/*
 * Predicate that keeps only track segment items whose enabled flag is set, shared through one
 * stateless instance.
 */
package app.segments;

import com.annimon.stream.function.Predicate;

public final class EnabledItemFilter implements Predicate<TrackSegmentItem> {

    public static final EnabledItemFilter INSTANCE = new EnabledItemFilter();

    @Override
    public boolean test(TrackSegmentItem item) {
        return item.isEnabled();
    }
}
