/*
 * Tests whether a Bundle has an entry under the key given at construction; the cast fails for
 * non-Bundle objects.
 */
package app.player.expanded;

import android.os.Bundle;
import com.annimon.stream.function.Predicate;

public final class BundleKeyPredicate implements Predicate {

    public final String key;

    public BundleKeyPredicate(String key) {
        this.key = key;
    }

    @Override
    public boolean test(Object o) {
        String key = this.key;
        return ((Bundle) o).containsKey(key);
    }
}
