package app.archive.segments;

import util.function.b0_2;

public final class QuestionMarkSupplier2 implements b0_2<String> {

    public static final QuestionMarkSupplier2 INSTANCE = new QuestionMarkSupplier2();

    @Override
    public String get() {
        // Same bind marker on every call; one argument is needed per marker.
        return "?";
    }
}
