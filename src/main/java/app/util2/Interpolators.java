/*
 * Holds one shared instance of common Android and AndroidX interpolators as static constants, so
 * animations can reuse them instead of allocating their own. All are built with default parameters
 * when the class is first loaded.
 */
package app.util2;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public final class Interpolators {
    public static final Interpolator FAST_OUT_LINEAR_IN = new FastOutLinearInInterpolator();
    public static final Interpolator FAST_OUT_SLOW_IN = new FastOutSlowInInterpolator();
    public static final Interpolator LINEAR_OUT_SLOW_IN = new LinearOutSlowInInterpolator();
    public static final Interpolator LINEAR = new LinearInterpolator();
    /**
     * Default factor 1, giving the curve 1 - (1 - t)^2.
     */
    public static final Interpolator DECELERATE = new DecelerateInterpolator();
    public static final Interpolator ACCELERATE_DECELERATE = new AccelerateDecelerateInterpolator();
    /**
     * Default factor 1, giving the curve t^2.
     */
    public static final Interpolator ACCELERATE = new AccelerateInterpolator();
    public static final Interpolator ANTICIPATE_OVERSHOOT;
    public static final Interpolator OVERSHOOT;

    static {
        new AnticipateInterpolator();
        // The no-argument constructor uses a tension of 3.0.
        ANTICIPATE_OVERSHOOT = new AnticipateOvershootInterpolator();
        new BounceInterpolator();
        // The no-argument constructor uses a tension of 2.0.
        OVERSHOOT = new OvershootInterpolator();
    }
}
