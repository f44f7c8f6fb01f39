package app.ui.listeners;

public final class MainStringArrayFactory2 implements w1.o_2 {

    public static final MainStringArrayFactory2 INSTANCE = new MainStringArrayFactory2();

    public @Override Object a(int value) {
        // Returns a new String array of the given length; a negative length throws.
        return new String[value];
    }
}
