/*
 * Runs a companion value animator alongside the reveal animation. On start, the owner builds an
 * animator with its published-date theme value and 0, the reverse of HideAnimatorListener's order.
 * That animator copies the reveal's duration, start delay and interpolator, gets a
 * ForegroundClearListener, and starts.
 */
package app.dialog2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.Objects;

import app.episode2.EpisodeFragment;
import app.episode2.ForegroundClearListener;

public class ShowAnimatorListener extends AnimatorListenerAdapter {
    public final RevealFragment owner;

    public ShowAnimatorListener(RevealFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // An owner that is not an EpisodeFragment throws ClassCastException here.
        EpisodeFragment instance = (EpisodeFragment) owner;
        ValueAnimator createRevealAnimator;

        createRevealAnimator = instance.createRevealAnimator(instance.getDatePublishedTheme(), 0);

        // A null result skips the companion animation.
        if (createRevealAnimator != null) {
            createRevealAnimator.setDuration(animation.getDuration());
            createRevealAnimator.setStartDelay(animation.getStartDelay());
            createRevealAnimator.setInterpolator(animation.getInterpolator());
            createRevealAnimator.addListener(new ForegroundClearListener(instance));
            createRevealAnimator.start();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Objects.requireNonNull(owner);
    }
}
