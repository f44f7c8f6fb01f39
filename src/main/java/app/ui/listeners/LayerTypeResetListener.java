package app.ui.listeners;

import android.view.View;

import com.dalrato.wfmu.activity.MainActivity;

import u0.b_2;

public final class LayerTypeResetListener implements b_2.j_2 {

    public final MainActivity activity;

    public @Override void a(b_2 animation, boolean canceled, float value, float velocity) {
        MainActivity activity = this.activity;
        // With no navigation view there is no layer to reset.
        if (activity.navigationView != null) {
            // Drop the view's layer once none of the tracked animations needs it.
            if (!v1.u_2.i0(activity.activeAnimations).h0(AnimationRunningPredicate.INSTANCE, 0)) {
                // A null paint goes with LAYER_TYPE_NONE, because no layer remains to paint.
                activity.navigationView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    public LayerTypeResetListener(MainActivity activity) {
        this.activity = activity;
    }
}
