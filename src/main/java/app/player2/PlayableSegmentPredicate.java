/*
 * Keeps a segment exactly when its setBreak flag is true; no other field is checked.
 */
package app.player2;

import app.feed2.SegmentsParser;
import com.annimon.stream.function.Predicate;

public final class PlayableSegmentPredicate implements Predicate {

    public static final PlayableSegmentPredicate INSTANCE = new PlayableSegmentPredicate();

    @Override
    public boolean test(Object o) {
        SegmentsParser.Segment item = (SegmentsParser.Segment) o;
        int segmentFlags = ShowDialogFragment.UNSET;
        return item.setBreak;
    }
}
