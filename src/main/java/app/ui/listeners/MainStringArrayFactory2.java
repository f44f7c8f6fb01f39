/*
 * Creates a String array of the requested length, the form that a stream toArray generator needs;
 * a negative length throws.
 */
package app.ui.listeners;

import com.annimon.stream.function.IntFunction;

public final class MainStringArrayFactory2 implements IntFunction {

    public static final MainStringArrayFactory2 INSTANCE = new MainStringArrayFactory2();

    public @Override Object apply(int value) {
        return new String[value];
    }
}
