/*
 * Tracks a bottom sheet's motion between the behavior's callbacks. Each onSlide samples the
 * sheet's top and the time to estimate its velocity, and records the offset. Each state change
 * decides, from the old and new state, whether that velocity is reported as a release velocity.
 * The estimate carries across slides until the next state change resets it.
 */
package app.bottomsheet;

import android.os.SystemClock;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A sheet callback that remembers the last state and slide offset. Subclasses get the previous
 * state with each transition, the previous offset with each slide, and the sheet's velocity (in
 * pixels per second, downwards positive) when it comes to rest expanded or collapsed.
 */
public class BottomSheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {

    /**
     * Applied to the offsets handed to {@link #onSlide(View, float, float)}; null keeps them as
     * they are.
     */
    public final Interpolator interpolator;

    public int state = BottomSheetBehavior.STATE_COLLAPSED;

    /**
     * NaN until the first slide, which then reports its own offset as the previous one.
     */
    public float slideOffset = Float.NaN;

    public int lastTop;

    public long lastTime;

    public float velocity;

    public BottomSheetStateCallback(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
        final int oldState = state;
        state = newState;
        onStateTransition(bottomSheet, newState, oldState);
    }

    /**
     * Called with each state change; the release velocity is reported when a moving sheet rests.
     */
    public void onStateTransition(View bottomSheet, int newState, int oldState) {
        if ((newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_COLLAPSED)
                && (oldState == BottomSheetBehavior.STATE_DRAGGING || oldState == BottomSheetBehavior.STATE_SETTLING)) {
            onReleaseVelocity(velocity);
        }
        // Zeroed after every transition, so a rest reached with no slide since the last transition
        // reports 0.
        velocity = 0f;
    }

    @Override
    public void onSlide(@NonNull View bottomSheet, float offset) {
        final long now = SystemClock.uptimeMillis();
        final int top = bottomSheet.getTop();
        // The first sample, and any sample in the same millisecond, only stores the position,
        // which avoids dividing by zero. For example, the top moving from 800 to 760 px in 16 ms
        // gives (760 - 800) * 1000 / 16 = -2500 px/s, upwards.
        if (lastTime != 0L && now > lastTime) {
            velocity = (top - lastTop) * 1000f / (now - lastTime);
        }
        lastTop = top;
        lastTime = now;

        final float previous = Float.isNaN(slideOffset) ? offset : slideOffset;
        slideOffset = offset;
        onSlide(bottomSheet, interpolate(offset), interpolate(previous));
    }

    public final float interpolate(float offset) {
        // Offsets outside 0..1, such as the negative ones between collapsed and hidden, pass
        // through unchanged, so only the 0..1 range is reshaped.
        if (interpolator == null || offset < 0f || offset > 1f) {
            return offset;
        }
        return interpolator.getInterpolation(offset);
    }

    /**
     * The sheet slid to offset; previousOffset is where the last slide left it.
     */
    public void onSlide(View bottomSheet, float offset, float previousOffset) {
    }

    /**
     * The sheet came to rest expanded or collapsed while moving at velocity.
     */
    public void onReleaseVelocity(float velocity) {
    }
}
