/*
 * Stateless raw Predicate for annimon streams: test casts each element to DynamicAnimation and
 * reports whether it is running, so one shared INSTANCE serves every caller.
 */
package app.ui.listeners;

import androidx.dynamicanimation.animation.DynamicAnimation;
import com.annimon.stream.function.Predicate;

public final class AnimationRunningPredicate implements Predicate {

    public static final AnimationRunningPredicate INSTANCE = new AnimationRunningPredicate();

    /**
     * Matches animations that are still running; non-DynamicAnimation input throws
     * ClassCastException.
     */
    public @Override boolean test(Object value) {
        return ((DynamicAnimation) value).isRunning();
    }
}
