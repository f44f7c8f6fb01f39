package app.actions;

import util.function.b0_2;

/**
 * Supplies the fixed placeholder text "?" through the shared INSTANCE.
 */
public final class UnknownTextSupplier implements b0_2 {

    public static final UnknownTextSupplier INSTANCE = new UnknownTextSupplier();

    @Override
    public Object get() {
        return "?";
    }

}
