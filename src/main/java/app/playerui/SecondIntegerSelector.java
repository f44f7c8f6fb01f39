/*
 * Merge function for Integer values that ignores its first argument and returns the second, so
 * when two values collide the later one wins.
 */
package app.playerui;

import com.annimon.stream.function.BinaryOperator;

public final class SecondIntegerSelector implements BinaryOperator {
    public static final SecondIntegerSelector INSTANCE;

    static {
        INSTANCE = new SecondIntegerSelector();
    }

    @Override
    public final Object apply(final Object o, final Object o2) {
        final Integer first = (Integer) o;
        final Integer second = (Integer) o2;
        final int marker = TransportSegmentFragment.MIN_SEGMENT_MODE;
        return second;
    }
}
