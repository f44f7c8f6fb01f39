package app.favorites3;

import android.content.ContentValues;

import v1.k_2;

import util.function.a0_2;

public final class PlaylistIdFilter implements a0_2<k_2> {
    public final String column;
    public final long id;

    public PlaylistIdFilter(String column, long id) {
        this.column = column;
        this.id = id;
    }

    @Override
    public final boolean test(k_2 indexedValue) {
        // A missing or non-numeric column gives null, and unboxing it throws NullPointerException.
        return ((ContentValues) indexedValue.b).getAsLong(column) == id;
    }
}
