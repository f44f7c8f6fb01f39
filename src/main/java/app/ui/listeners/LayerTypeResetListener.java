/*
 * When one of the activity's dynamic animations ends, switches the navigation view back to
 * LAYER_TYPE_NONE, but only if no tracked animation is still running.
 */
package app.ui.listeners;

import android.view.View;

import com.dalrato.wfmu.activity.MainActivity;

import androidx.dynamicanimation.animation.DynamicAnimation;
import com.annimon.stream.Stream;

public final class LayerTypeResetListener implements DynamicAnimation.OnAnimationEndListener {

    public final MainActivity activity;

    /**
     * The canceled flag, value and velocity are not read, so a cancelled animation is handled the
     * same way as a finished one.
     */
    public @Override void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
        MainActivity activity = this.activity;
        // If the activity has no navigation view, nothing is done.
        if (activity.navigationView != null) {
            // Drop the view's layer once none of the tracked animations needs it.
            if (!Stream.of(activity.activeAnimations).anyMatch(AnimationRunningPredicate.INSTANCE)) {
                activity.navigationView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    public LayerTypeResetListener(MainActivity activity) {
        this.activity = activity;
    }
}
