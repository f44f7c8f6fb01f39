package app.ui.listeners;

public final class SettingsStringArrayFactory implements w1.o_2 {

    public static final SettingsStringArrayFactory INSTANCE = new SettingsStringArrayFactory();

    /**
     * Returns a new String array of the given length; a negative length throws.
     */
    public @Override Object a(int value) {
        return new String[value];
    }
}
