/*
 * Animator listener that applies each animated colour as the FAB's image tint; the animator must
 * yield Integer values, such as those from ofArgb.
 */
package app.player2;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabTintListener implements ValueAnimator.AnimatorUpdateListener {
    public final FloatingActionButton button;

    public FabTintListener(final FloatingActionButton button) {
        this.button = button;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        button.setImageTintList(ColorStateList.valueOf((int) animation.getAnimatedValue()));
    }
}
