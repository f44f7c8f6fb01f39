package app.actions;

import util.function.q_2;

public final class NotMinusOnePredicate implements q_2 {

    public static final NotMinusOnePredicate INSTANCE = new NotMinusOnePredicate();

    /**
     * Keeps positions other than -1, the not-found result of findPositionForId.
     */
    @Override
    public final boolean a(int value) {
        return (value != -1);
    }

}
