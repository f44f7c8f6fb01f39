/*
 * Drives the player's cradle view from a running ValueAnimator. On each frame it blends the
 * background tint between two colors. It also sets the cradle and frame interpolations from the
 * same fraction. The forward flag sets the direction of the interpolations only, so the same class
 * serves animations run either way.
 */
package app.nowplaying.player;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;

import com.dalrato.wfmu.fragment.player.PlayerFragment;

import com.google.android.material.animation.ArgbEvaluatorCompat;

public final class PlayerColorAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final PlayerFragment fragment;
    public final ArgbEvaluatorCompat evaluator;
    public final int startColor;
    public final int endColor;
    public final boolean forward;

    public PlayerColorAnimatorListener(PlayerFragment fragment, ArgbEvaluatorCompat evaluator, int startColor,
                                       int endColor, boolean forward) {
        this.fragment = fragment;
        this.evaluator = evaluator;
        this.startColor = startColor;
        this.endColor = endColor;
        this.forward = forward;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {

        final PlayerFragment fragment = this.fragment;
        final ArgbEvaluatorCompat evaluator = this.evaluator;
        final int startColor = this.startColor;
        final int endColor = this.endColor;
        final boolean forward = this.forward;

        // getAnimatedFraction already includes the animator's interpolator. The tint and both
        // interpolations therefore follow the same easing.
        final float fraction = animation.getAnimatedFraction();

        // The tint always runs from startColor to endColor whatever the direction. For example, at
        // fraction 0 it is exactly startColor.
        final int blend = evaluator.evaluate(
                fraction,
                startColor,
                endColor
        );

        fragment.cradle.setBackgroundTintList(
                ColorStateList.valueOf(blend)
        );

        // When not forward the fraction is flipped. For example, a fraction of 0.25 gives 0.25
        // forward and 0.75 otherwise.
        final float interpolation = forward ? fraction : 1f - fraction;
        fragment.cradle.setCradleInterpolation(interpolation);
        fragment.cradle.setFrameInterpolation(interpolation);
    }
}
