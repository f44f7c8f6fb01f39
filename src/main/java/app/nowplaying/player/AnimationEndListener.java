/*
 * Animator listener that replays a stored seek gesture on the owning fragment when its animation
 * ends. It passes the captured event and pointer index, with false as the flag.
 */
package app.nowplaying.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;

public class AnimationEndListener extends AnimatorListenerAdapter {

    public final BasePlayerSegmentFragment owner;
    public final MotionEvent event;
    public final int pointerIndex;

    public AnimationEndListener(BasePlayerSegmentFragment owner, MotionEvent event, int pointerIndex) {

        this.owner = owner;
        this.event = event;
        this.pointerIndex = pointerIndex;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Runs only on end, so the gesture is applied after the animation completes rather than
        // while it is still running.
        owner.onSeekGesture(event, pointerIndex, false);
    }
}
