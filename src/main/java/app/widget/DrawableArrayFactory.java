package app.widget;

import android.graphics.drawable.Drawable;

import util.function.o_2;

public final class DrawableArrayFactory implements o_2<Drawable[]> {
    public static final o_2<Drawable[]> instance = new DrawableArrayFactory();

    @Override
    public Drawable[] a(int length) {
        // Returns a new array of the given length with all entries null.
        return new Drawable[length];
    }
}
