package app.ui.listeners;

public final class MainStringArrayFactory3 implements w1.o_2 {

    public static final MainStringArrayFactory3 INSTANCE = new MainStringArrayFactory3();

    public @Override Object a(int value) {
        // Returns a new String array of the given length; a negative length throws.
        return new String[value];
    }
}
