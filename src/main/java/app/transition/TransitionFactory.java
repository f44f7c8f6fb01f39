package app.transition;

import app.transition.DataSource;

/**
 * Creates <b>transition animation</b>.
 * See also {@link Transition}.
 *
 * @param <R> The type of the resource to transition to.
 */
public interface TransitionFactory<R> {

    /**
     * Returns a transition animation.
     */
    Transition<R> build(DataSource dataSource, boolean isFirstResource);
}
