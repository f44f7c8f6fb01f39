/*
 * Parses a string to an Integer, or returns null when parseInt rejects it, such as "x" or an empty
 * string, so bad saved ids can be filtered out.
 */
package channel.sort;

import com.annimon.stream.function.Function;

public final class StringToIntFunction implements Function {

    public static final StringToIntFunction INSTANCE = new StringToIntFunction();

    @Override
    public final Object apply(Object t) {
        Integer v;
        try {
            v = Integer.parseInt((String) t);
        } catch(NumberFormatException ex) {
            v = null;
        }
        return v;
    }
}
