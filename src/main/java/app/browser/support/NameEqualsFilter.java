/*
 * Predicate that keeps ItemContainer.Item entries whose value field equals the stored string.
 */
package app.browser.support;

import com.annimon.stream.function.Predicate;

public final class NameEqualsFilter implements Predicate
{
    public final String name;

    public NameEqualsFilter(String nameArg)
    {
        name = nameArg;
    }

    @Override
    public boolean test(final Object propertyObj) {
        final String queryName = name;
        final ItemContainer.Item property = (ItemContainer.Item) propertyObj;
        // equals runs on the item's value, so a null value throws NullPointerException, and a null
        // stored name matches nothing.
        return property.value.equals(queryName);
    }
}
