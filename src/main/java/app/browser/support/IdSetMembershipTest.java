/*
 * Tests whether a long id is present in the wrapped set.
 */
package app.browser.support;

import androidx.collection.ArraySet;

import com.annimon.stream.function.LongPredicate;

public final class IdSetMembershipTest implements LongPredicate
{
    public final ArraySet idSet;

    public IdSetMembershipTest(ArraySet idSetArg)
    {
        idSet = idSetArg;
    }

    @Override
    public boolean test(long id)
    {
        // The id is boxed to Long, so only Long elements compare equal; an Integer 5 in the set
        // does not match 5L.
        return idSet.contains(id);
    }
}
