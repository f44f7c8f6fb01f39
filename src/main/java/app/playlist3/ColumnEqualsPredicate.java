package app.playlist3;

import android.content.ContentValues;

import v1.k_2;

import util.function.a0_2;

/**
 * A predicate that tests if a specified column of the {@link android.content.ContentValues} held
 * by an element is equal to a given value.
 */
public final class ColumnEqualsPredicate implements a0_2 {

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

        // The argument must be a k_2 that holds ContentValues in b. If the column is missing or
        // not numeric, getAsLong returns null and unboxing throws.
        return ((ContentValues) ((k_2) arg).b).getAsLong(name).longValue() == expected;
    }

}
