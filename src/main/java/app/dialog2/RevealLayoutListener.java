package app.dialog2;

import android.animation.Animator;
import android.view.View;

/**
 * Plays the entrance reveal once, when the content view first lays out.
 */
public class RevealLayoutListener implements View.OnLayoutChangeListener {
	public final BaseRevealFragment fragment;
	public final View view;

	public RevealLayoutListener(BaseRevealFragment fragment, View contentView) {
		this.fragment = fragment;
		this.view = contentView;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		final BaseRevealFragment fragment = this.fragment;
		// Run the entrance reveal only once, on the first layout
		v.removeOnLayoutChangeListener(this);
		// Set before starting, so state saved mid-animation records the entrance as done.
		fragment.animateEntrance = true;
		// Direction 1 is the entrance; dismiss uses -1 for exit.
		final Animator revealAnimator = fragment.createRevealAnimator(v, 1);
		revealAnimator.addListener(new ShowRevealListener(fragment));
		revealAnimator.start();
	}
}
