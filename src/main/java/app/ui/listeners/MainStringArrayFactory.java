package app.ui.listeners;

public final class MainStringArrayFactory implements w1.o_2 {

    public static final MainStringArrayFactory INSTANCE = new MainStringArrayFactory();

    /**
     * Returns a new String array of the given length; a negative length throws.
     */
    public @Override Object a(int value) {
        return new String[value];
    }
}
