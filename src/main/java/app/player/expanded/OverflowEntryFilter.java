package app.player.expanded;

import java.util.Map;

/**
 * Passes only map entries whose key's b value is above Integer.MAX_VALUE. Every key must be a
 * jf.b_2.
 */
public final class OverflowEntryFilter implements w1.a0_2 {
    public static final OverflowEntryFilter instance = new OverflowEntryFilter();

    @Override
    public final boolean test(Object o) {
        Map.Entry entry = (Map.Entry) o;
        return ((jf.b_2) entry.getKey()).b > Integer.MAX_VALUE;
    }
}
