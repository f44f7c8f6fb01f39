/*
 * Replaces the target's drawable with a TransitionDrawable that fades from the current drawable,
 * or from transparent when there is none, to the new drawable over the duration. It always returns
 * true, while NoTransition returns false. The callback must be an ImageViewTarget.
 */
package app.transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * A simple animation that cross-fades between the current drawable and the new drawable.
 */
public class CrossFadeTransition implements Transition {

    public final int  duration;
    public final boolean crossFadeEnabled;

    public CrossFadeTransition(final int duration, final boolean crossFadeEnabled) {
        this.duration           = duration;
        this.crossFadeEnabled   = crossFadeEnabled;
    }

    @Override
    public boolean transition(final Object data, final Transition.TransitionCallback callback) {
        final ImageViewTarget target = (ImageViewTarget) callback;
        Drawable current = target.getCurrentDrawable();
        if (current == null) {
            // A transparent first layer makes an empty view fade the new image in from nothing.
            current = new ColorDrawable(Color.TRANSPARENT);
        }
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { current, (Drawable) data });
        // With cross-fade off, the first layer stays fully visible while the second fades in on
        // top of it.
        transitionDrawable.setCrossFadeEnabled(crossFadeEnabled);
        transitionDrawable.startTransition(duration);
        target.setDrawable(transitionDrawable);
        return true;
    }
}
