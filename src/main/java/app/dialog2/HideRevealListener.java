/*
 * Listens to a hide animation for a BaseRevealFragment but does nothing on start or end beyond
 * checking that the owner is non-null.
 */
package app.dialog2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.Objects;

public class HideRevealListener extends AnimatorListenerAdapter {
    public final BaseRevealFragment owner;

    public HideRevealListener(BaseRevealFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        Objects.requireNonNull(owner);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Objects.requireNonNull(owner);
    }
}
