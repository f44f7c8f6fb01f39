/*
 * Stateless function that converts a CharSequence to a String, shared through one instance; a null
 * value throws.
 */
package app.segments;

import com.annimon.stream.function.Function;

public final class ToStringFunction implements Function<CharSequence, String> {
    public static final ToStringFunction INSTANCE = new ToStringFunction();

    @Override
    public String apply(CharSequence value) {
        return value.toString();
    }
}
