/*
 * Shared supplier whose get returns the one-character string "?" on every call.
 */
package app.history;

import com.annimon.stream.function.Supplier;

public final class UnknownLabelSupplier implements Supplier
{
    public static final UnknownLabelSupplier INSTANCE = new UnknownLabelSupplier();

    @Override public Object get() { return "?"; }
}
