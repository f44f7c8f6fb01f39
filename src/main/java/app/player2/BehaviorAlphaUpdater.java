/*
 * Animator listener that copies each animated float into the behavior's overlapRatio and redraws
 * the coordinator layout only when that ratio actually changes.
 */
package app.player2;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dalrato.wfmu.widget.FloatingBehavior;

public final class BehaviorAlphaUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final FloatingBehavior behavior;
    public final  CoordinatorLayout parent;

    public BehaviorAlphaUpdater(final FloatingBehavior behavior, final CoordinatorLayout parent) {
        this.behavior = behavior;
        this.parent = parent;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {
        final FloatingBehavior behavior = this.behavior;

        final ViewGroup parent = this.parent;

        // The animator must produce Float values, or the cast throws.
        final float next = (float) animation.getAnimatedValue();
        final float prev = behavior.overlapRatio;

        final boolean isInvalid;

        // An unchanged ratio skips invalidate, so a frame that repeats a value, such as 1f after
        // 1f, causes no redraw.
        if (prev == next) {
            isInvalid = false;
        } else {
            behavior.overlapRatio = next;
            isInvalid = true;
        }

        if (isInvalid) {
            parent.invalidate();
        }
    }
}
