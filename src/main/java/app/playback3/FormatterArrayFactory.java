/*
 * Allocates a new String array of the requested length, exposed as one shared IntFunction INSTANCE
 * for use as an array generator.
 */
package app.playback3;

import java.util.Formatter;

import com.annimon.stream.function.IntFunction;

public final class FormatterArrayFactory implements IntFunction {
    public static final FormatterArrayFactory INSTANCE = new FormatterArrayFactory();

    @Override
    public final Object apply(int size) {
        final String[] result;
        Formatter formatter = PlayHistoryModel.FORMATTER;
        result = new String[size];
        return result;
    }
}
