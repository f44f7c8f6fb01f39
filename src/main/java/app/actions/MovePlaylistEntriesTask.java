/*
 * Moves playlist entries to another playlist on a background task by calling a provider method
 * with the entry ids and the target playlist id. After the call it notifies the target playlist's
 * URI and then each entry URI the provider returns, passing the task's observer. The returned ids
 * are the task result and are also passed to deliverResult unless the task was canceled meanwhile.
 * Nothing happens when no ids are given, the context or resolver is gone, or the task is already
 * canceled.
 */
package app.actions;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.annimon.stream.LongStream;
import com.annimon.stream.Stream;

import task.ContextTask;
import app.util2.EmptyArrays;
import data.provider.ProviderContract;

public final class MovePlaylistEntriesTask extends ContextTask<Long, Void, long[]> {
	/**
	 * Target playlist; it must be set before execute whenever ids are passed, or doInBackground
	 * throws IllegalStateException.
	 */
	public Long playlistId;

	public MovePlaylistEntriesTask(Context context, CancellationSignal signal,
			ContentObserver observer) {
		super(context, signal, null);
	}

	@Override
	protected long[] doInBackground(Long... ids) {
		long[] resultIds = null;
		// A call with no ids does nothing and returns null.
		if (ids.length != 0) {
			if (playlistId == null) {
				throw new IllegalStateException();
			}

			Context context = getContext();
			ContentResolver resolver = context == null ? null : context.getContentResolver();
			if (resolver != null) {
				ContentObserver observer = this.observer;

				if (!isCanceled()) {
					// Unboxes the ids; a null element would throw here.
					long[] entryIds = Stream.of(ids).mapToLong(Long::longValue)
							.toArray();
					if (entryIds.length == 0) {
						resultIds = EmptyArrays.EMPTY_LONGS;
					} else {
						// The ids and the target go to the provider's move method in one call, and
						// the bundle it returns carries the affected entry ids under RESULT.
						Bundle extras = new Bundle(2);
						extras.putLongArray("PLAYLIST_ENTRY_IDS", entryIds);
						extras.putLong("PLAYLIST_ID", playlistId);

						// Move entries
						Bundle result = resolver.call(ProviderContract.PlaylistEntries.CONTENT_URI,
								"MOVE_PLAYLIST_ENTRIES_PLAYLIST", null, extras);

						// Notify playlist changed
						LongStream.of(playlistId).forEach(id ->
								resolver.notifyChange(ContentUris.withAppendedId(
										ProviderContract.Playlists.CONTENT_URI, id),
										observer));

						extras = result;
						// A null bundle or a missing RESULT key leaves the result null, even
						// though the playlist change was already notified.
						long[] moveResult = extras == null ? null :
								extras.getLongArray("RESULT");

						// Notify entries changed
						if (moveResult != null) {
							for (long resultId : moveResult) {
								resolver.notifyChange(
										ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI,
												resultId), observer);
							}
						}

						resultIds = moveResult;
					}

					// A cancel during the provider call still returns the ids but skips
					// deliverResult.
					if (!isCanceled()) {
						deliverResult(resultIds);
					}
				}
			}
		}
		return resultIds;
	}
}
