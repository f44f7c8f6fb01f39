package app.animation;

import android.view.animation.Interpolator;

public final class InverseStepInterpolator implements Interpolator {
    public InverseStepInterpolator(float factor) {
        // The sign of the factor is computed but not used.
        int sign = factor > 0f ? 1 : factor == 0f ? 0 : -1;
    }

    @Override
    public float getInterpolation(float value) {
        // Output jumps from 0 to 1 at the midpoint; input exactly 0.5 already gives 1.
        return value >= 0.5f ? 1f : 0f;
    }
}
