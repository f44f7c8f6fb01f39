/*
 * Resolves two lists by always returning the first unchanged; the stateless shared INSTANCE can be
 * reused anywhere.
 */
package app.json;

import java.util.List;

import com.annimon.stream.function.BinaryOperator;

public final class FirstListSelector implements BinaryOperator<List<?>> {
    public static final FirstListSelector INSTANCE = new FirstListSelector();

    @Override
    public List<?> apply(List<?> l1, List<?> l2) {
        return l1;
    }
}
