package app.util2;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;

import com.annimon.stream.iterator.LazyIterator;

/**
 * Reverses the given list in place, so the caller's list changes, then wraps it in Stream.
 */
public final class ReverseListMapper implements Function {
    public static final ReverseListMapper INSTANCE = new ReverseListMapper();

    @Override
    public final Object apply(final Object rawItems) {
        final List items = (List) rawItems;
        Collections.reverse(items);
        Objects.requireNonNull(items);
        return Stream.of(items);
    }
}
