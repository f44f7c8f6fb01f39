/*
 * Animator listener that reads each animated value as an int color and sets it as a single-color
 * background tint on the stored view.
 */
package app.util2;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.view.View;

public final class BackgroundTintUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public BackgroundTintUpdater(final View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animator) {
        // The animator must produce Integer values, as ValueAnimator.ofArgb does, or this cast
        // fails.
        view.setBackgroundTintList(ColorStateList.valueOf((int) animator.getAnimatedValue()));
    }
}
