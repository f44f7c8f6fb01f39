/*
 * Transition listener that runs a stored action when a transition ends. It skips the action if the
 * activity behind the context has been destroyed, so the action never touches a finished screen.
 */
package app.collection;

import android.content.Context;
import app.util.AppHelpers;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

public class ConditionalRunnableListener extends TransitionListenerAdapter {
	public final Context context;
	public final Runnable action;

	@Override
	public void onTransitionEnd(Transition event) {
		if (!AppHelpers.isActivityDestroyed(context)) {
			this.action.run();
		}
	}

	public ConditionalRunnableListener(final DiscogsResultItem item, final Context context, final Runnable action) {
		super();
		this.context = context;
		this.action = action;
	}
}
