/*
 * Maps a map entry keyed by a Duration to the key's whole seconds as an int; the long-to-int cast
 * keeps only the low 32 bits, so seconds above Integer.MAX_VALUE wrap.
 */
package app.playerui;

import java.util.Map;

import org.threeten.bp.Duration;

import com.annimon.stream.function.Function;

public final class KeyToIntMapper implements Function {
    public static final KeyToIntMapper INSTANCE;

    static {
        INSTANCE = new KeyToIntMapper();
    }

    @Override
    public final Object apply(final Object o) {
        final Map.Entry entry = (Map.Entry) o;
        final int marker = TransportSegmentFragment.MIN_SEGMENT_MODE;
        return (int) ((Duration) entry.getKey()).getSeconds();
    }
}
