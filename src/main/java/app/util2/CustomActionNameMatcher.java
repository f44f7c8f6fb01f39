/*
 * Predicate for filtering PlaybackStateCompat custom actions. It is true when the action string of
 * an item equals actionName, and each item must be a CustomAction or the cast throws.
 */
package app.util2;

import android.support.v4.media.session.PlaybackStateCompat;

import com.annimon.stream.function.Predicate;

public final class CustomActionNameMatcher implements Predicate {
    public final String actionName;

    public CustomActionNameMatcher(final String actionName) {
        this.actionName = actionName;
    }

    @Override
    public final boolean test(final Object action) {
        final String name = ((PlaybackStateCompat.CustomAction) action).getAction();
        return actionName.equals(name);
    }
}
