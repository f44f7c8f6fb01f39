/*
 * Maps an index to the locale at that position of a LocaleListCompat, returned as a plain Object
 * for untyped streams.
 */
package app.feed2;

import androidx.core.os.LocaleListCompat;
import com.annimon.stream.function.IntFunction;

public final class IndexedItemGetter implements IntFunction {
    public final LocaleListCompat list;

    public IndexedItemGetter(final LocaleListCompat list) {
        this.list = list;
    }

    @Override
    public final Object apply(final int value) {
        return list.get(value);
    }
}
