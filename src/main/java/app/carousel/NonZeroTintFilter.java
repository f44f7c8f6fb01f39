/*
 * Takes (tab, home item) pairs and keeps those whose item has a nonzero icon resource, since
 * resource id 0 names no resource.
 */
package app.carousel;

import android.util.Pair;

import app.feed2.HomeConfigLoader;
import com.annimon.stream.function.Predicate;

public final class NonZeroTintFilter implements Predicate {

    public static final NonZeroTintFilter instance = new NonZeroTintFilter();

    public NonZeroTintFilter() {}

    @Override
    public final boolean test(final Object param) {
        return ((HomeConfigLoader.HomeItem) ((Pair) param).second).iconRes != 0;
    }
}
