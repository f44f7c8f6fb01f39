/*
 * Shared IntFunction that returns a new String array of the requested length, every element null.
 */
package app.history;

import com.annimon.stream.function.IntFunction;

public final class StringArrayCreator implements IntFunction
{
    public static final StringArrayCreator INSTANCE = new StringArrayCreator();

    @Override public Object apply(int size) { return new String[size]; }
}
