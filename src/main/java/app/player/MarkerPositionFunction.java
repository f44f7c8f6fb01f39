/*
 * Converts a segment start offset to whole seconds, truncating the fraction, and adds a fixed
 * offset. For example, 90,500 ms with offsetSeconds 60 gives 90 + 60 = 150.
 */
package app.player;

import com.annimon.stream.function.LongUnaryOperator;

import java.util.concurrent.TimeUnit;

/**
 * Turns a segment's start offset in milliseconds into a ring marker in seconds, moved by the
 * offset of the current range.
 */
public final class MarkerPositionFunction implements LongUnaryOperator {

    public final long offsetSeconds;

    public MarkerPositionFunction(long offsetSeconds) {
        this.offsetSeconds = offsetSeconds;
    }

    @Override
    public long applyAsLong(long startOffsetMillis) {
        return TimeUnit.MILLISECONDS.toSeconds(startOffsetMillis) + offsetSeconds;
    }
}
