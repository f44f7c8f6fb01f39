/*
 * Adds circular reveal transitions to a dialog fragment. dismiss plays a reveal in direction -1
 * and only then performs the real dismiss. The reveal's origin and start radius come from the
 * arguments bundle, which setRevealLocation writes. animateEntrance records whether the entrance
 * reveal has played, and it survives recreation through the saved state.
 */
package app.dialog2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;

public abstract class BaseRevealFragment extends ScreenAwareFragment {
	public boolean animateEntrance;

	@Override
	public void dismiss() {
		final View view = getView();
		// Without a view there is nothing to animate, so the fragment is dismissed at once.
		if (view == null) {
			super.dismiss();
		} else {
			final AnimatorListenerAdapter dismissListener = new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Calls the superclass dismiss, because calling this class's dismiss again
					// would start another reveal.
					BaseRevealFragment.super.dismiss();
				}
			};
			final Animator animator = createRevealAnimator(view, -1);
			animator.addListener(new HideRevealListener(this));
			animator.addListener(dismissListener);
			animator.start();
		}
	}

	public void onRevealAnimatorCreated(Animator animator) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			animateEntrance = savedInstanceState.getBoolean(SAVED_ANIMATED, false);
		}
	}

	/**
	 * Reveal start radius and location come from getArguments(). A missing or non-Float radius gives 0, and a
	 * missing bundle gives a null location.
	 */
	public final Animator createRevealAnimator(View view, int revealDirection) {
		final float startRadius;
		final Bundle savedArgs = getArguments();
		if (savedArgs != null) {
			final Object radius =
				savedArgs.get("CIRCULAR_REVEAL_START_RADIUS");
			startRadius = radius instanceof Float ? (Float) radius : 0;
		} else {
			startRadius = 0;
		}
		return RevealFragment.createCircularRevealAnimator(
			view,
			revealDirection,
			startRadius,
			requireActivity().getWindowManager(),
			savedArgs == null ? null : (PointF) savedArgs.getParcelable("CIRCULAR_REVEAL_LOCATION"));

	}

	public void setRevealLocation(Point location) {
		setRevealLocation(new PointF(location.x, location.y));
	}

	public void setRevealLocation(PointF location) {
		Bundle savedArgs = getArguments();
		if (savedArgs == null) {
			// A new bundle is created when there are no arguments; it is sized for the two reveal
			// keys.
			savedArgs = new Bundle(2);
			setArguments(savedArgs);
		}
		savedArgs.putParcelable("CIRCULAR_REVEAL_LOCATION", location);
		// Setting a location also resets the start radius to 0.
		savedArgs.putFloat("CIRCULAR_REVEAL_START_RADIUS", 0);
	}

	private static final String SAVED_ANIMATED = "ANIMATED";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to suppress a repeated entrance.
		outState.putBoolean(SAVED_ANIMATED, animateEntrance);
	}
}
