/*
 * Function that unwraps a news article list item to the news item it holds.
 */
package app.news;

import com.annimon.stream.function.Function;

public final class ItemStateGetter
        implements Function {
    public static final app.news.ItemStateGetter INSTANCE = new app.news.ItemStateGetter();

    @Override
    public Object apply(Object item) {
        return ((NewsArticleItem)item).item;
    }
}
