package app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.dalrato.wfmu.widget.DialControl;

/**
 * Removes a value override for a key when the {@link Animator} is cancelled or ends.
 */
public class DialAnimatorCleanup extends AnimatorListenerAdapter {
    /** The target dial control. */
    public final DialControl dial;
    /** The override key to clean up. */
    public final int key;

    public DialAnimatorCleanup(DialControl dial, int key) {
        super();
        this.dial = dial;
        this.key = key;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so this key is deleted twice in that
        // case.
        dial.valueOverrides.delete(key);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Removing the override here covers normal completion.
        dial.valueOverrides.delete(key);
    }
}
