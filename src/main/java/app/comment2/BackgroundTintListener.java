/*
 * Applies each animated color value from a ValueAnimator to the held view as a single-color
 * background tint.
 */
package app.comment2;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.view.View;

public final class BackgroundTintListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public BackgroundTintListener(final View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {
        // The animator must yield Integer color values; any other type fails this cast.
        view.setBackgroundTintList(ColorStateList.valueOf((Integer) animation.getAnimatedValue()));
    }
}
