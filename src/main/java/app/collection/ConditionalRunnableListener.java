package app.collection;

import android.content.Context;
import app.util.AppHelpers;
import q1.a0_2;
import q1.e0_2;

/**
 * Runs the action on each event only while the activity behind the context is not destroyed.
 */
public class ConditionalRunnableListener extends e0_2 {
	public final Context context;
	public final Runnable action;

	@Override
	public void e(a0_2 event) {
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
