/*
 * Supplies the constant "?" on every call, one SQL parameter placeholder for each generated
 * element.
 */
package app.browser.support;

import com.annimon.stream.function.Supplier;

public final class UnknownValueSupplier implements Supplier
{
    public static final UnknownValueSupplier INSTANCE = new UnknownValueSupplier();

    @Override
    public Object get()
    {
        final String[] projection = EntryLoader.projection;
        return "?";
    }
}
