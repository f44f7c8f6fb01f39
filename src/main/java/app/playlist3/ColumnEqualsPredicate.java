package app.playlist3;

import android.content.ContentValues;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Predicate;

/**
 * A predicate that tests if a specified column of the {@link android.content.ContentValues} held
 * by an element is equal to a given value.
 */
public final class ColumnEqualsPredicate implements Predicate {

    public final String columnName;
    public final long expectedValue;


    public ColumnEqualsPredicate(String columnName, long expected) {
        this.columnName = columnName;
        expectedValue = expected;
    }


    @Override
    public final boolean test(Object arg) {
        final String name = columnName;
        final long expected = expectedValue;

        // The argument must be a IntPair that holds ContentValues in b. If the column is missing or
        // not numeric, getAsLong returns null and unboxing throws.
        return ((ContentValues) ((IntPair) arg).getSecond()).getAsLong(name).longValue() == expected;
    }

}
