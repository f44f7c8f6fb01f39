package app.playback2;

public final class LongArrayFactory implements w1.o_2 {
    public static final LongArrayFactory INSTANCE = new LongArrayFactory();

    @Override
    public final Object a(int size) {
        int flags = QueueFragment.DEFAULT_FLAGS;
        return new Long[size];
    }
}
