/*
 * Function that maps a news item to its id, boxed as Integer, so articles can be made distinct by
 * id.
 */
package app.news;

import com.annimon.stream.function.Function;

public final class IdExtractor
        implements Function {
    public static final app.news.IdExtractor INSTANCE = new app.news.IdExtractor();

    @Override
    public Object apply(Object item) {
        return (Integer)((app.feed2.NewsFeedLoader.NewsItem)item).id;
    }
}
