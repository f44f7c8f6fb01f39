package app.playlist3;

import android.content.ContentValues;

import java.util.Set;

import com.annimon.stream.function.Predicate;

/// A predicate that tests if the value of a column is present in a numeric set.
public final class ColumnInSetPredicate implements Predicate {

    public final String columnName;
    public final Set values;


    public ColumnInSetPredicate(String columnName, Set values) {
        this.columnName = columnName;
        this.values = values;
    }


    @Override
    public final boolean test(Object value) {
        final String columnName = this.columnName;
        final Set values = this.values;

        // The value is boxed to Long, so the set must hold Long elements; an Integer with the same
        // value never matches. An absent column throws.
        return values.contains(((ContentValues) value).getAsLong(columnName).longValue());
    }

}
