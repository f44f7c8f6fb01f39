/*
 * Click handler that keeps the context, cancellation signal, result handler with its flags code,
 * extras and track ids needed for SpotifyAuth.removeSavedTracks. On click it removes those tracks
 * from the saved library, unless the signal has been canceled.
 */
package app.json;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

public final class TaskStartClickListener implements View.OnClickListener {
	public final String[] tracks;
	public final Context context;
	public final Parcelable extras;
	public final int flags;
	public final CancellationSignal cancellationSignal;
	public final Handler handler;

	@Override
	public final void onClick(View v) {
		Context context = this.context;
		CancellationSignal cancellationSignal = this.cancellationSignal;
		Handler handler = this.handler;
		int flags = this.flags;
		Parcelable extras = this.extras;
		String[] tracks = this.tracks;
		// A null signal counts as never canceled, so the removal runs.
		if ((cancellationSignal == null || !cancellationSignal.isCanceled())) {
			// Each click starts a new removal with the same stored ids, and results come back
			// through the handler tagged with flags.
			SpotifyAuth.removeSavedTracks(context, cancellationSignal, handler, flags, extras, tracks);
			return;
		}
	}

	public TaskStartClickListener(final CancellationSignal cancellationSignal, final Context context, final Handler handler, final int flags, final Parcelable extras, final String[] tracks) {
		super();
		this.cancellationSignal = cancellationSignal;
		this.context = context;
		this.handler = handler;
		this.flags = flags;
		this.extras = extras;
		this.tracks = tracks;
	}
}
