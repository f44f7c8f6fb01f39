package app.channels;

import a1.a;

import b1.c_2;

public final class VisibleItemPredicate implements w1.q_2 {
    public final a source;

    public VisibleItemPredicate(final a source) {
        this.source = source;
    }

    @Override
    public final boolean a(final int i) {
        final c_2 cursor = source.d(i);
        // Accepts i when source has no entry there, or when the entry's d is false.
        return cursor == null || !cursor.d;
    }
}
