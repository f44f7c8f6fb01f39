/*
 * A shared, stateless predicate that rejects NO_POSITION, the value RecyclerView uses for an
 * unknown adapter position; INSTANCE can be reused everywhere.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.IntPredicate;

/**
 * True for adapter positions other than NO_POSITION.
 */
public final class ValidPositionPredicate implements IntPredicate {

    public static final ValidPositionPredicate INSTANCE = new ValidPositionPredicate();

    @Override
    public boolean test(int position) {
        return position != RecyclerView.NO_POSITION;
    }
}
