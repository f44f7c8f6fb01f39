/*
 * Returns the SQL placeholder "?" each time it is asked and keeps no state.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class QuestionMarkSupplier2 implements Supplier<String> {

    public static final QuestionMarkSupplier2 INSTANCE = new QuestionMarkSupplier2();

    @Override
    public String get() {
        return "?";
    }
}
