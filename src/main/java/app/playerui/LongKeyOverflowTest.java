/*
 * Predicate over map entries keyed by a Duration that is true when the key's seconds exceed
 * 2147483647, Integer.MAX_VALUE, so they would not fit in an int; exactly 2147483647 gives false.
 */
package app.playerui;

import java.util.Map;

import org.threeten.bp.Duration;

import com.annimon.stream.function.Predicate;

public final class LongKeyOverflowTest implements Predicate {
    public static final LongKeyOverflowTest INSTANCE;

    static {
        INSTANCE = new LongKeyOverflowTest();
    }

    @Override
    public final boolean test(final Object o) {
        final Map.Entry entry = (Map.Entry) o;
        final int marker = TransportSegmentFragment.MIN_SEGMENT_MODE;
        return ((Duration) entry.getKey()).getSeconds() > 2147483647L;
    }
}
