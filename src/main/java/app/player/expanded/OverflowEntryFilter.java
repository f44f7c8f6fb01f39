package app.player.expanded;

import java.util.Map;
import org.threeten.bp.Duration;
import com.annimon.stream.function.Predicate;

/**
 * Passes only map entries whose key's b value is above Integer.MAX_VALUE. Every key must be a
 * Duration.
 */
public final class OverflowEntryFilter implements Predicate<Object> {
    public static final OverflowEntryFilter instance = new OverflowEntryFilter();

    @Override
    public final boolean test(Object o) {
        Map.Entry entry = (Map.Entry) o;
        return ((Duration) entry.getKey()).getSeconds() > Integer.MAX_VALUE;
    }
}
