/*
 * Clears the fragment view's foreground when an animation ends.
 */
package app.episode2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Removes the page's foreground once the reveal has finished.
 */
public final class ForegroundClearListener extends AnimatorListenerAdapter {
    public final EpisodeFragment owner;

    public ForegroundClearListener(EpisodeFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The view is null if it was destroyed before the animation ended; then nothing is
        // cleared.
        View view = owner.getView();
        if (view != null) {
            view.setForeground(null);
        }
    }
}
