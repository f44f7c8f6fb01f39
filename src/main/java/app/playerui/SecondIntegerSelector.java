package app.playerui;

import util.function.e_2;

/**
 * Merge function for duplicate keys. The second Integer wins and the first is discarded.
 */
public final class SecondIntegerSelector implements e_2 {
    public static final SecondIntegerSelector INSTANCE;

    static {
        INSTANCE = new SecondIntegerSelector();
    }

    @Override
    public final Object a(final Object o, final Object o2) {
        final Integer first = (Integer) o;
        final Integer second = (Integer) o2;
        final int marker = SegmentMaps.INIT_MARKER;
        return second;
    }
}
