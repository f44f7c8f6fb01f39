/*
 * The same rule for strings: of two values the second always wins and the first is discarded.
 */
package app.json;

import com.annimon.stream.function.BinaryOperator;

public final class SecondStringSelector implements BinaryOperator<String> {
    public static final SecondStringSelector INSTANCE = new SecondStringSelector();

    @Override
    public String apply(String s, String s2) {
        return s2;
    }
}
