package app.util2;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import v1.u_2;

import util.function.i_2;

import y1.b_2;

/**
 * Reverses the given list in place, so the caller's list changes, then wraps it in u_2.
 */
public final class ReverseListMapper implements i_2 {
    public static final ReverseListMapper INSTANCE = new ReverseListMapper();

    @Override
    public final Object apply(final Object rawItems) {
        final List items = (List) rawItems;
        Collections.reverse(items);
        Objects.requireNonNull(items);
        return new u_2<>(null, new b_2<>(items));
    }
}
