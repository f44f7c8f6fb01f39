/*
 * Base for fragments that show and hide with a circular reveal. Reveal settings travel in the
 * fragment arguments: setRevealArguments stores the center point, start radius and a
 * reveal-on-create flag. getRevealAnimator reads the point and radius back and passes them, with
 * the activity's window manager, to createCircularRevealAnimator. The animated flag is kept across
 * recreation through the saved instance state.
 */
package app.dialog2;

import android.animation.Animator;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;

import com.einzelcode.woofmoo.R;

import com.annimon.stream.IntStream;

public abstract class RevealFragment extends MessageAwareFragment {
    public boolean animated;

    public static Animator createCircularRevealAnimator(View view, int direction, float radius, WindowManager manager, android.graphics.PointF pointF) {
        int centerX;
        int centerY;

        // Centers the circle on the given window point converted into view-relative coordinates,
        // or on the middle of the display when no point is given.
        if (pointF == null) {
            android.graphics.Point point = new android.graphics.Point();

            manager.getDefaultDisplay().getSize(point);
            centerX = point.x / 2;
            centerY = (point.y / 2);
        } else {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            centerX = (int) (pointF.x - location[0]);
            centerY = (int) (pointF.y - location[1]);
        }
        int top = view.getTop();
        int bottom = view.getBottom();
        int left = view.getLeft();
        int right = view.getRight();
        int[] cornerDistances = new int[4];

        // The far radius is the distance from the center to the farthest corner of the view
        // bounds, truncated to int; center (50, 50) in a 100 by 200 view gives corners 70, 70, 158
        // and 158, so 158.
        cornerDistances[0] = (int) Math.hypot(centerX - left, centerY - top);
        cornerDistances[1] = (int) Math.hypot(right - centerX, centerY - top);
        cornerDistances[2] = (int) Math.hypot(centerX - left, bottom - centerY);
        int bottomRightDistance = (int) Math.hypot(right - centerX, bottom - centerY);

        cornerDistances[3] = bottomRightDistance;
        IntStream distances = IntStream.of(cornerDistances);
        int maxDistance = distances.max().getAsInt();
        // Reveal grows from the given radius to the farthest corner, dismiss shrinks back to it.
        float startRadius = direction > 0 ? radius : maxDistance;

        if (direction > 0)
            radius = maxDistance;
        Animator animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, radius);
        Resources resources = view.getResources();
        // A positive direction picks the reveal duration resource; zero or negative picks the
        // dismiss one.
        int durationRes = direction > 0 ? R.integer.circular_reveal_animation_duration : R.integer.circular_dismiss_animation_duration;

        animator.setDuration(resources.getInteger(durationRes));
        return animator;
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // The bundle here is the saved instance state, so ANIMATED comes back from
        // onSaveInstanceState and stays false on a fresh start.
        if (arguments != null) {
            animated = arguments.getBoolean("ANIMATED", false);
        }
    }

    public final Animator getRevealAnimator(View view, int intValue) {
        float startRadius = 0f;
        Bundle arguments = getArguments();

        if (arguments != null) {
            Object obj = arguments.get("CIRCULAR_REVEAL_START_RADIUS");

            // The radius is used only if it was stored as a Float; a missing or other value leaves
            // 0.
            startRadius = (obj instanceof Float) ? (Float) obj : startRadius;
        }
        WindowManager windowManager = requireActivity().getWindowManager();
        Bundle g2 = getArguments();
        // Without a stored location, createCircularRevealAnimator falls back to the display
        // center.
        Animator createRevealAnimator = createCircularRevealAnimator(view, intValue, startRadius, windowManager, (g2 == null) ? null : g2.getParcelable("CIRCULAR_REVEAL_LOCATION"));
        return createRevealAnimator;
    }

    public void setRevealArguments(PointF location, float startRadius, boolean revealOnViewCreated) {
        Bundle arguments = getArguments();

        if (arguments == null) {
            // A new Bundle is made and attached only when none exists, so existing arguments keep
            // their other keys.
            arguments = new Bundle(3);
            setArguments(arguments);
        }
        arguments.putParcelable("CIRCULAR_REVEAL_LOCATION", location);
        arguments.putFloat("CIRCULAR_REVEAL_START_RADIUS", startRadius);
        arguments.putBoolean("REVEAL_ON_VIEW_CREATED", revealOnViewCreated);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ANIMATED", animated);
    }
}
