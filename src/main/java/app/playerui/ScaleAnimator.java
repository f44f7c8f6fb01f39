/*
 * Animates each view of a stream from an enlarged scale down to a target scale, with views later
 * in the sequence starting larger.
 */
package app.playerui;

import android.view.View;

import app.util2.Interpolators;
import com.annimon.stream.function.IndexedConsumer;

public final class ScaleAnimator implements IndexedConsumer {

    public final TransportFragment fragment;
    public final float targetScale;

    /**
     * Extra scale applied on top of the target, growing with the view's index.
     */
    public final float scaleStep;

    public ScaleAnimator(TransportFragment fragment, float targetScale, float scaleStep) {
        this.fragment = fragment;
        this.targetScale = targetScale;
        this.scaleStep = scaleStep;
    }

    @Override
    public void accept(int index, Object object) {
        final TransportFragment fragment = this.fragment;
        final float targetScale = this.targetScale;
        final float scaleStep = this.scaleStep;
        final View view = (View) object;

        // Example: targetScale 1, scaleStep 0.01, index 2 gives 0.2 + 1.01 = 1.21 as the starting
        // scale.
        final float initialScale = (index * scaleStep * 10f) + (targetScale + scaleStep);
        view.setScaleX(initialScale);
        view.setScaleY(initialScale);

        // Each view shrinks to the target over the platform's short animation time with a
        // decelerating curve.
        view.animate()
                .scaleX(targetScale)
                .scaleY(targetScale)
                .setInterpolator(Interpolators.DECELERATE)
                .setDuration(fragment.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .start();
    }
}
