package app.feed2;

import androidx.annotation.NonNull;

import com.annimon.stream.function.Predicate;

/**
 * Keeps items whose title contains keyword. The match is case-sensitive, and an empty keyword
 * matches every item.
 */
public final class KeywordFilter implements Predicate<ListingLoader.Listing.ItemType> {
    @NonNull
    public final String keyword;

    public KeywordFilter(@NonNull final String keyword) {
        this.keyword = keyword;
    }

    @Override
    public boolean test(final ListingLoader.Listing.ItemType itemType) {
        return itemType.title.contains(keyword);
    }
}
