/*
 * Shared stateless predicate that keeps Intents with no package set; it casts its argument, so any
 * non-Intent input throws.
 */
package app.settings;

import android.content.Intent;
import com.annimon.stream.function.Predicate;

public final class ImplicitIntentPredicate implements Predicate {
    public static final ImplicitIntentPredicate INSTANCE
        = new ImplicitIntentPredicate();

    @Override
    public final boolean test(Object o) {
        Intent intent = (Intent) o;
        return intent.getPackage() == null;
    }
}
