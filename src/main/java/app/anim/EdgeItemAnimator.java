/*
 * Holds the settings shared by the app's DefaultItemAnimator subclasses: an interpolator fixed at
 * construction and a mutable per-item delay that stays zero until assigned. Subclasses can only be
 * built through the protected constructor, which requires the interpolator.
 */
package app.anim;

import android.view.animation.Interpolator;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Base of the app's item animators: the interpolator of their animations and the delay between
 * the animations of consecutive items. {@link Edge} names the side items slide from.
 */
public abstract class EdgeItemAnimator extends DefaultItemAnimator {
    public enum Edge { LEFT, RIGHT, BOTTOM }

    public final Interpolator interpolator;

    /** Delay, in milliseconds, between the animations of consecutive items. */
    public int itemDelay;

    protected EdgeItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }
}
