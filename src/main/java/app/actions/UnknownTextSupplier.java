package app.actions;

import com.annimon.stream.function.Supplier;

/**
 * Shared singleton that returns the same placeholder text "?" on every call.
 */
public final class UnknownTextSupplier implements Supplier {

    public static final UnknownTextSupplier INSTANCE = new UnknownTextSupplier();

    @Override
    public Object get() {
        return "?";
    }

}
