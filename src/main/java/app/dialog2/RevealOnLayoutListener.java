/*
 * Starts the reveal on the first layout change of the fragment's view. It unregisters itself so it
 * fires once, marks the owner as animated, and runs the owner's reveal animator in the growing
 * direction with a ShowAnimatorListener attached.
 */
package app.dialog2;

import android.animation.Animator;
import android.view.View;

public class RevealOnLayoutListener implements View.OnLayoutChangeListener {
    public final RevealFragment owner;

    public final View view;

    public RevealOnLayoutListener(RevealFragment owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        View view = this.view;
        v.removeOnLayoutChangeListener(this);

        RevealFragment instance = owner;
        instance.animated = true;

        Animator animator = instance.getRevealAnimator(v, 1);

        animator.addListener(new ShowAnimatorListener(instance));
        animator.start();
    }
}
