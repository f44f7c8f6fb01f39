/*
 * Hands out a cross-fade transition of the configured duration for every data source except the
 * memory cache, which gets NoTransition. The cross-fade is created on first use and then reused
 * for later requests.
 */
package app.transition;

import android.graphics.drawable.Drawable;

import app.transition.DataSource;

/**
 * Creates a {@link Transition transition animation} for a cross-fade.
 */
public class CrossFadeFactory implements TransitionFactory<Drawable> {

    public CrossFadeTransition transition;

    public final int duration;

    public CrossFadeFactory(final int duration, final boolean crossFadeImages) {
        this.duration = duration;
    }

    @Override
    public Transition<Drawable> build(final DataSource dataSource, final boolean isFirstResource) {
        // no animation on memory cache
        return dataSource == DataSource.MEMORY_CACHE ? (Transition<Drawable>) NoTransition.NO_TRANSITION
                : (transition != null ? transition : (transition = new CrossFadeTransition(duration, false)));
    }
}
