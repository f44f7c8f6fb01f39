package app.favorites;

import util.function.w_2;

public final class ValidIdPredicate implements w_2 {
    public static final ValidIdPredicate INSTANCE = new ValidIdPredicate();

    public ValidIdPredicate() {
        super();
    }

    @Override
    public boolean a(long id) {
        // -1 marks a missing ID. Every other value, including 0, passes.
        return id != -1L;
    }
}
