package app.carousel;

import app.feed2.HomeConfigLoader;
import util.function.l_2;

public final class ItemTypeFilter implements l_2 {

    public static final ItemTypeFilter instance = new ItemTypeFilter();

    public ItemTypeFilter() {}

    @Override
    public final boolean a(final int position, final Object param) {
        return param instanceof HomeConfigLoader.NewsItem;
    }
}
