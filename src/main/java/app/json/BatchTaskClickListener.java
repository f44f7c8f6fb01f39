/*
 * Click handler that removes a set of tracks from a Spotify playlist. The track ids are cut into
 * batches of up to 100. RemovePlaylistTracksMapper turns each batch into one DELETE request. All
 * the requests then run in a single RequestTask on the thread pool, which reports back through the
 * stored handler with the stored flags and extras.
 */
package app.json;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import com.annimon.stream.Stream;

public final class BatchTaskClickListener implements View.OnClickListener {
	public final String[] tracks;
	public final String snapshotId;
	public final String playlistId;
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
		String playlistId = this.playlistId;
		String snapshotId = this.snapshotId;
		String[] tracks = this.tracks;
		// Nothing happens if the signal is canceled, if there are no tracks, or if no Spotify
		// account is connected. The cancel check is repeated right before the account lookup.
		if (((cancellationSignal == null || !cancellationSignal.isCanceled()) && tracks.length != 0) && ((cancellationSignal == null || !cancellationSignal.isCanceled()) && SpotifyAuth.hasConnectedAccount(context))) {
			// slidingWindow(100, 100) gives non-overlapping chunks, so 250 tracks become chunks of
			// 100, 100 and 50, which means three requests. Each chunk's index is passed to the
			// mapper as its offset.
			SpotifyAuth.RequestTask.ApiRequest[] requests = (SpotifyAuth.RequestTask.ApiRequest[]) Stream.of(tracks).slidingWindow(100, 100).mapIndexed(new RemovePlaylistTracksMapper(snapshotId, playlistId)).toArray(TaskArrayFactory.INSTANCE);
			SpotifyAuth.RequestTask task = new SpotifyAuth.RequestTask(context, cancellationSignal);
			task.extras = extras;
			task.setCallback(handler, flags);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
			return;
		}
	}

	public BatchTaskClickListener(final CancellationSignal cancellationSignal, final Context context, final Handler handler, final int flags, final Parcelable extras, final String playlistId, final String snapshotId, final String[] tracks) {
		super();
		this.cancellationSignal = cancellationSignal;
		this.context = context;
		this.handler = handler;
		this.flags = flags;
		this.extras = extras;
		this.playlistId = playlistId;
		this.snapshotId = snapshotId;
		this.tracks = tracks;
	}
}
