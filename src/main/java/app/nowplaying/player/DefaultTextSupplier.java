package app.nowplaying.player;

import util.function.b0_2;

public final class DefaultTextSupplier implements b0_2 {

    public static final DefaultTextSupplier INSTANCE = new DefaultTextSupplier();

    @Override
    public final Object get() {
        // A constant literal, so every call returns the same String instance.
        return "?";
    }
}
