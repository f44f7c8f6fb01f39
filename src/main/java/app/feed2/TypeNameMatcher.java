package app.feed2;

import com.annimon.stream.function.Predicate;

/**
 * Passes the item type that has the upper-cased type name among its aliases.
 */
public final class TypeNameMatcher implements Predicate<HomeConfigLoader.HomeItem.ItemType> {
    public final String typeName;

    public TypeNameMatcher(final String typeName) {
        this.typeName = typeName;
    }

    @Override
    public boolean test(final HomeConfigLoader.HomeItem.ItemType type) {
        return type.aliases.contains(typeName);
    }
}
