/*
 * Stream predicate that passes every Bundle except the one given at construction, comparing by
 * reference, so an equal copy still passes.
 */
package app.playback2;

import android.os.Bundle;
import com.annimon.stream.function.Predicate;

public final class NotSameBundlePredicate implements Predicate {

    public final Bundle initialBundle;

    public NotSameBundlePredicate(Bundle initialBundle) {
        this.initialBundle = initialBundle;
    }

    @Override
    public final boolean test(Object bundle) {
        return (Bundle) bundle != initialBundle;
    }
}
