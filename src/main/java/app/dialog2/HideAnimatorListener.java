/*
 * Runs a companion value animator alongside a hide animation. When the hide animator starts, the
 * owner builds an animator with arguments 0 and its published-date theme value, the reverse of the
 * order ShowAnimatorListener uses. The companion animator copies the hide animator's duration,
 * start delay and interpolator so both run in step.
 */
package app.dialog2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.Objects;

import app.episode2.EpisodeFragment;

public class HideAnimatorListener extends AnimatorListenerAdapter {
    public final RevealFragment owner;

    public HideAnimatorListener(RevealFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // An owner that is not an EpisodeFragment throws ClassCastException here.
        EpisodeFragment instance = (EpisodeFragment) owner;
        ValueAnimator createRevealAnimator;

        createRevealAnimator = instance.createRevealAnimator(0, instance.getDatePublishedTheme());

        // A null result means no companion animation runs.
        if (createRevealAnimator != null) {
            createRevealAnimator.setDuration(animation.getDuration());
            createRevealAnimator.setStartDelay(animation.getStartDelay());
            createRevealAnimator.setInterpolator(animation.getInterpolator());
            createRevealAnimator.start();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Objects.requireNonNull(owner);
    }
}
