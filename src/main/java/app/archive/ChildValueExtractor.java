/*
 * Returns the index half of an IntPair, turning an element of an indexed stream back into its
 * position.
 */
package app.archive;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Function;

public final class ChildValueExtractor implements Function<IntPair<?>, Integer> {
    public static final ChildValueExtractor INSTANCE = new ChildValueExtractor();

    @Override
    public Integer apply(IntPair<?> value) {
        return value.getFirst();
    }
}
