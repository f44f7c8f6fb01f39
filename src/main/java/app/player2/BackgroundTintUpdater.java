/*
 * Animator listener that sets each animated frame's value as the floating action button's
 * background tint.
 */
package app.player2;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class BackgroundTintUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final FloatingActionButton button;

    public BackgroundTintUpdater(final FloatingActionButton button) {
        this.button = button;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Integer colour values, as ofArgb does; any other type fails
        // the cast.
        this.button.setBackgroundTintList(ColorStateList.valueOf((int) valueAnimator.getAnimatedValue()));
    }
}
