package app.playlist4;

import androidx.recyclerview.widget.RecyclerView;

import util.function.q_2;

public final class ValidPositionFilter implements q_2 {
    public static final ValidPositionFilter INSTANCE = new ValidPositionFilter();

    /**
     * Drops RecyclerView.NO_POSITION (-1), which a holder without a valid position reports.
     */
    @Override
    public final boolean a(final int p) {
        return p != RecyclerView.NO_POSITION;
    }
}
