/*
 * Creates a String array of the requested length, the form that a stream toArray generator needs;
 * a negative length throws.
 */
package app.ui.listeners;

import com.annimon.stream.function.IntFunction;

public final class SettingsStringArrayFactory implements IntFunction {

    public static final SettingsStringArrayFactory INSTANCE = new SettingsStringArrayFactory();

    public @Override Object apply(int value) {
        return new String[value];
    }
}
