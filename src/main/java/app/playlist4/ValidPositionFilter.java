/*
 * Drops RecyclerView.NO_POSITION, the value reported when there is no adapter position, and passes
 * every other index.
 */
package app.playlist4;

import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.IntPredicate;

public final class ValidPositionFilter implements IntPredicate {
    public static final ValidPositionFilter INSTANCE = new ValidPositionFilter();

    @Override
    public final boolean test(final int p) {
        return p != RecyclerView.NO_POSITION;
    }
}
