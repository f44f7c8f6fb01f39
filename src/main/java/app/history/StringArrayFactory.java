package app.history;

import util.function.IntFunction;

/**
 * Allocates a String[size]; a negative size throws NegativeArraySizeException.
 */
public final class StringArrayFactory implements IntFunction
{
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override public Object apply2(int size) { return new String[size]; }
}
