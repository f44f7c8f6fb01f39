package app.util2;

import android.support.v4.media.session.PlaybackStateCompat;

import util.function.a0_2;

/**
 * Predicate that is true when field b of a CustomAction equals actionName; any other argument type
 * throws ClassCastException.
 */
public final class CustomActionNameMatcher implements a0_2 {
    public final String actionName;

    public CustomActionNameMatcher(final String actionName) {
        this.actionName = actionName;
    }

    @Override
    public final boolean test(final Object action) {
        final String name = ((PlaybackStateCompat.CustomAction) action).b;
        return actionName.equals(name);
    }
}
