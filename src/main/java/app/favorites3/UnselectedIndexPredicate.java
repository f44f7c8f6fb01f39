package app.favorites3;

import util.function.q_2;

public final class UnselectedIndexPredicate implements q_2 {
    public static final UnselectedIndexPredicate INSTANCE = new UnselectedIndexPredicate();

    @Override
    public final boolean a(int index) {
        // Matches -1, the index used for "no item".
        return index == -1;
    }
}
