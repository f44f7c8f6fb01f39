/*
 * Binary operator that ignores its first argument and returns the second.
 */
package app.player.expanded;

import com.annimon.stream.function.BinaryOperator;

/**
 * Merges two values under the same key by keeping the later one.
 */
public final class SecondArgSelector implements BinaryOperator<Object> {

    public static final SecondArgSelector INSTANCE = new SecondArgSelector();

    @Override
    public Object apply(Object first, Object second) {
        return second;
    }
}
