package app.channels;

public final class NoPositionPredicate implements w1.q_2 {
    public static final NoPositionPredicate INSTANCE = new NoPositionPredicate();

    @Override
    public final boolean a(final int i) {
        // -1 is the not-found value returned by findPositionByChannelId.
        return i == -1;
    }
}
