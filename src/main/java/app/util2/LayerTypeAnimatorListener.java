/*
 * Gives an ObjectAnimator's target View a hardware layer while the animation runs, and removes the
 * layer when it ends or is cancelled.
 */
package app.util2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class LayerTypeAnimatorListener extends AnimatorListenerAdapter {

    @Override
    public void onAnimationStart(final Animator animation) {
        // The cast requires this listener to be attached only to ObjectAnimators whose target is a
        // View; anything else throws ClassCastException.
        final View target = (View) ((ObjectAnimator) animation).getTarget();
        if (target != null) {
            target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        final View target = (View) ((ObjectAnimator) animation).getTarget();
        if (target != null) {
            target.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
        // Android calls onAnimationEnd after a cancel as well, so the layer is reset twice, which
        // leaves it at LAYER_TYPE_NONE.
        final View target = (View) ((ObjectAnimator) animation).getTarget();
        if (target != null) {
            target.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

}
