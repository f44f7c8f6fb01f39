/*
 * Points each animator in a shared list at the object given with the same index, so that an
 * indexed stream of targets can be matched onto the animators one by one.
 */
package app.ui.listeners;

import android.animation.Animator;

import java.util.ArrayList;
import com.annimon.stream.function.IndexedConsumer;

public final class AnimatorTargetSetter implements IndexedConsumer {

    public final ArrayList animators;

    /**
     * An index at or past the list size throws IndexOutOfBoundsException.
     */
    public @Override void accept(int index, Object target) {
        ((Animator)animators.get(index)).setTarget(target);
    }

    public AnimatorTargetSetter(ArrayList animators) {
        this.animators = animators;
    }
}
