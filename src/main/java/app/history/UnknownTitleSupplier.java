/*
 * Shared supplier whose get returns the one-character string "?" on every call.
 */
package app.history;

import com.annimon.stream.function.Supplier;

public final class UnknownTitleSupplier implements Supplier
{
    public static final UnknownTitleSupplier INSTANCE = new UnknownTitleSupplier();

    @Override public Object get() { return "?"; }
}
