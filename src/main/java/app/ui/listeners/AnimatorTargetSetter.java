package app.ui.listeners;

import android.animation.Animator;

import java.util.ArrayList;

public final class AnimatorTargetSetter implements w1.j_2 {

    public final ArrayList animators;

    /**
     * Sets the target of the animator at index; the index must be within the list's bounds.
     */
    public @Override void a(int index, Object target) {
        ((Animator)animators.get(index)).setTarget(target);
    }

    public AnimatorTargetSetter(ArrayList animators) {
        this.animators = animators;
    }
}
