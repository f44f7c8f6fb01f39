/*
 * Provides shared do-nothing singletons for the transition and its factory. transition always
 * returns false and leaves the target untouched, and the factory returns the same shared instance
 * whatever the data source. Unchecked casts let that single instance serve any resource type.
 */
package app.transition;

import app.transition.DataSource;

/**
 * A no-op transition animation.
 */
@SuppressWarnings("unchecked")
public class NoTransition<R> implements Transition<R> {

    public static final NoTransition<?> NO_TRANSITION = new NoTransition<>();

    public static final TransitionFactory<?> NO_TRANSITION_FACTORY = new NoTransitionFactory<>();
    
    @Override
    public boolean transition(final Object data, final Transition.TransitionCallback callback) {
        return false;
    }

    public static class NoTransitionFactory<R> implements TransitionFactory<R> {
    
        @Override
        public Transition<R> build(final DataSource dataSource, final boolean isFirstResource) {
            return (Transition<R>) NO_TRANSITION;
        }
    }
}
