package app.feed2;

import androidx.annotation.NonNull;

import com.annimon.stream.function.Predicate;

/**
 * Keeps the item types that have keyword among their aliases. The match is case-sensitive.
 */
public final class KeywordFilter implements Predicate<HomeConfigLoader.HomeItem.ItemType> {
    @NonNull
    public final String keyword;

    public KeywordFilter(@NonNull final String keyword) {
        this.keyword = keyword;
    }

    @Override
    public boolean test(final HomeConfigLoader.HomeItem.ItemType itemType) {
        return itemType.aliases.contains(keyword);
    }
}
