/*
 * Adapts a list of news articles for a sticky-header list and remembers at most one expanded
 * article by id. updateItems turns loaded news items into distinct article items, forgets a stale
 * expanded id, swaps in the new data and reports whether the articles changed. getPositionForId
 * maps an id back to a row. The expanded id is kept in instance state under a bundle key built
 * once in the static initializer. expandedId is public and is also changed directly by the expand
 * click listener.
 */
package app.news;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import app.feed2.NewsFeedLoader;

import com.annimon.stream.function.Function;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjDistinctBy;
import com.annimon.stream.operator.ObjMap;

public final class ExpandableItemsFragment
        extends app.ui.headers.StickyHeaderAdapter<NewsArticleItem> {
    public static final String EXPANDED_ID_KEY;

    static {
        final String[] componentSegments;
        componentSegments = new String[ ]{ "EXPANDED_ARTICLE_ITEM_ID" };
        final Stream<String> packageName
                = Stream.of(new String[ ]{ app.news.ExpandableItemsFragment.class.getName() });
        final Stream<String> components;
        final Stream<String> compositeKey;
        components = Stream.of(componentSegments);

        compositeKey = Stream.concat(packageName,
                components.map(app.news.UpperCaseMapper.INSTANCE));

        // The key is this class's name followed by the upper-cased segments, joined by dots.
        EXPANDED_ID_KEY = TextUtils.join(".", compositeKey.toArray(
                app.news.StringArrayAllocator.INSTANCE));
    }

    /**
     * A weak reference, so the adapter does not keep the context from being garbage collected.
     */
    public final WeakReference<Context> contextRef;

    /**
     * Id of the single expanded article, or null when none is expanded.
     */
    public Integer expandedId;
    public BitmapDrawable placeholderDrawable;

    public ExpandableItemsFragment(final List<NewsArticleItem> items,
                                   final Object lifeTimeDomain,
                                   final Context context) {
        // The adapter starts without items; they are supplied through updateItems.
        super(null, lifeTimeDomain, true);

        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void onRestoreInstanceState(final android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // An absent key restores null, and a saved id such as 42 restores 42.
        this.expandedId = savedInstanceState.containsKey(EXPANDED_ID_KEY)
                ? savedInstanceState.getInt(EXPANDED_ID_KEY, -1)
                : null;
    }

    @Override
    public void onSaveInstanceState(final android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null expandedId writes no key, and onRestoreInstanceState reads a missing key back as
        // null.
        if (this.expandedId != null) {
            outState.putInt(EXPANDED_ID_KEY, this.expandedId);
        }
    }

    /**
     * Scans rows in order and returns the first row whose article id equals id. It returns -1 when
     * no row matches, including when the adapter is empty.
     */
    public final int getPositionForId(final int id) {
        int retval;
        retval = -1;

        for (int position = 0, count = getItemCount(); position < count; ++position) {
            final app.news.NewsArticleItem anItem;
            anItem = (NewsArticleItem) (Object) getItem(position, NewsArticleItem.class);
            if (anItem.item.id == id) {
                retval = position;
                break;
            }
        }

        return retval;
    }

    public boolean updateItems(final Iterable<NewsFeedLoader.NewsItem> newItems,
                               final boolean animate) {
        final Stream source;
        // A null iterable gives an empty stream, so a null newItems yields an empty list.
        source = Stream.ofNullable(newItems);

        final Function<NewsFeedLoader.NewsItem, NewsArticleItem> itemFactory;
        itemFactory = (Function<NewsFeedLoader.NewsItem, NewsArticleItem>) NewsArticleItem::new;

        // Articles are keyed by id before being wrapped in list items.
        final Stream collected;
        // Drops any later item whose id repeats an earlier one, keeping the first, then wraps each
        // remaining item in a NewsArticleItem.
        collected = (Stream) Stream.of(new ObjMap<>(new ObjDistinctBy<>(source.iterator(), app.news.IdExtractor.INSTANCE),
                        itemFactory));

        final List<NewsArticleItem> newItems2;
        newItems2 = (List<NewsArticleItem>) collected.collect(Collectors.toUnmodifiableList());

        // Forget the expanded article when it is no longer among the new items.
        if (this.expandedId != null) {
            final ObjMap articles;
            // Unwraps each article item back to its NewsItem so its id can be compared with
            // expandedId.
            articles = new ObjMap<>(Stream.of(newItems2).iterator(), app.news.ItemStateGetter.INSTANCE);

            boolean found;
            found = false;
            while (articles.hasNext()) {
                if (((NewsFeedLoader.NewsItem) articles.next()).id == this.expandedId.intValue()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                this.expandedId = null;
            }
        }

        final Stream oldStream;
        // Read before updateDataSet, because that call replaces the current items.
        oldStream = Stream.of(getCurrentItems());
        final NewsFeedLoader.NewsItem[] oldItems;
        oldItems = (NewsFeedLoader.NewsItem[]) oldStream.map(app.news.ItemStateGetter.INSTANCE)
                .toArray(NewsFeedLoader.NewsItem[]::new);

        final Stream newStream;
        newStream = Stream.of(newItems2);
        final NewsFeedLoader.NewsItem[] newItems3;
        newItems3 = (NewsFeedLoader.NewsItem[]) newStream.map(app.news.ItemStateGetter.INSTANCE)
                .toArray(NewsFeedLoader.NewsItem[]::new);

        // Report whether the articles differ from those currently shown.
        final boolean isChanged;
        // Compares the unwrapped items element by element with equals, so order matters: old [A,
        // B] and new [B, A] count as changed.
        isChanged = !Arrays.equals(oldItems, newItems3);

        // The new data is applied even when isChanged is false.
        updateDataSet(newItems2, animate);
        return isChanged;
    }
}
