/*
 * Abstract subclass that only forwards the interpolator; it adds no fields or overrides.
 */
package app.anim;

import android.view.animation.Interpolator;

/**
 * Item animator that fades items in and out.
 */
public abstract class FadeItemAnimator extends EdgeItemAnimator {
    protected FadeItemAnimator(Interpolator interpolator) {
        super(interpolator);
    }
}
