/*
 * Concrete item animator that hands its interpolator to EdgeItemAnimator and adds nothing else.
 */
package app.anim;

import android.view.animation.Interpolator;

/**
 * Item animator with the app's default item animations.
 */
public class AnimatedItemAnimator extends EdgeItemAnimator {
    public AnimatedItemAnimator(Interpolator interpolator) {
        super(interpolator);
    }
}
