/*
 * Allocates a Drawable array of the requested length, shared as one static instance for typed
 * array conversion in streams.
 */
package app.widget;

import android.graphics.drawable.Drawable;

import com.annimon.stream.function.IntFunction;

public final class DrawableArrayFactory implements IntFunction<Drawable[]> {
    public static final IntFunction<Drawable[]> instance = new DrawableArrayFactory();

    @Override
    public Drawable[] apply(int length) {
        return new Drawable[length];
    }
}
