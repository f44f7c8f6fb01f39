/*
 * Resolves two string values to the second, so in a merging collector the later duplicate wins.
 */
package app.feed;

import com.annimon.stream.function.BinaryOperator;

public final class SecondValueMerger implements BinaryOperator<String> {
    public static final SecondValueMerger INSTANCE = new SecondValueMerger();

    @Override
    public final String apply(String value1, String value2) {
        return value2;
    }
}
