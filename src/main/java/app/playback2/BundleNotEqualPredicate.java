/*
 * Stream filter that keeps every Bundle except the one given at construction; it compares by
 * reference, so a copy with equal contents still passes.
 */
package app.playback2;

import android.os.Bundle;
import com.annimon.stream.function.Predicate;

public final class BundleNotEqualPredicate implements Predicate {

    public final Bundle bundle;

    public BundleNotEqualPredicate(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public final boolean test(Object o) {
        Bundle b = (Bundle) o;
        return b != bundle;
    }
}
