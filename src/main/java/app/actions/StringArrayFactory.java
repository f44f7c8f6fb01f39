package app.actions;

import com.annimon.stream.function.IntFunction;

/**
 * Array generator that returns a String array of the requested size; buildSearchArgs collects
 * selection arguments with it.
 */
public final class StringArrayFactory implements IntFunction {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final Object apply(int size) {
        return new String[size];
    }

}
