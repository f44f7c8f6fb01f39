/*
 * Forwards the start of a reveal animation to the owner's onRevealAnimatorCreated, passing the
 * animator itself; at the end it only checks that the owner is non-null.
 */
package app.dialog2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.Objects;

public class ShowRevealListener extends AnimatorListenerAdapter {
    public final BaseRevealFragment owner;

    public ShowRevealListener(BaseRevealFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        owner.onRevealAnimatorCreated(animation);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Objects.requireNonNull(owner);
    }
}
