package app.transition;

import android.graphics.drawable.Drawable;

/**
 * An animation to a newly loaded resource.
 *
 * @param <R> The type of the resource to transition to.
 */
public interface Transition<R> {

    /**
     * The callback to run the transition.
     */
    interface TransitionCallback {

        void onDrawableReady(Drawable drawable);
    }

    /**
     * Returns true if this call put data on screen, false if it did nothing.
     */
    boolean transition(R data, TransitionCallback callback);
}
