/*
 * Shared indexed predicate that keeps only news items from a mixed home-config list; the position
 * is ignored, and null elements fail the test.
 */
package app.carousel;

import app.feed2.HomeConfigLoader;
import com.annimon.stream.function.IndexedPredicate;

public final class ItemTypeFilter implements IndexedPredicate {

    public static final ItemTypeFilter instance = new ItemTypeFilter();

    public ItemTypeFilter() {}

    @Override
    public final boolean test(final int position, final Object param) {
        return param instanceof HomeConfigLoader.NewsItem;
    }
}
