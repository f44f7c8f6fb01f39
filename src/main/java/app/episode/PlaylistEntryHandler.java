package app.episode;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import java.util.List;

import jf.b_2;

import data.provider.SegmentColumns;

public final class PlaylistEntryHandler implements Handler.Callback {

	public final MediaSessionCallback service;

	public PlaylistEntryHandler(MediaSessionCallback service) {
		this.service = service;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		MediaSessionCallback service = this.service;
		// Only the first query stage is accepted, and an out-of-range what throws
		// ArrayIndexOutOfBoundsException.
		if (MediaSessionCallback.QueryStage.values()[msg.what].ordinal() != 0) {
			throw new IllegalArgumentException();
		}
		final Pair result = (Pair) msg.obj;
		// A null result or missing values means there is nothing to seek to, but the message still
		// counts as handled.
		if (result != null && result.first != null) {
			// Without a session queue there is no item to seek within.
			final List queue = service.mediaSession.b.d();
			if (queue != null) {
				final ContentValues descValues = (ContentValues) result.first;
				final MediaSessionCallback.EntryLoadTask task = (MediaSessionCallback.EntryLoadTask) result.second;
				// The playlist entry id must be present, because unboxing a null here throws.
				final long playlistEntryId = descValues.getAsLong(SegmentColumns.PLAYLIST_ENTRY_ID.columnName());
				Long startOffset = descValues.getAsLong(SegmentColumns.START_OFFSET.columnName());
				if (startOffset == null) {
					// Without a start offset, only a sort order of zero is used as the offset.
					final Long sortOrder = descValues.getAsLong(SegmentColumns.SORT_ORDER.columnName());
					startOffset = sortOrder != null && sortOrder != 0L ? null : sortOrder;
					if (startOffset == null) {
						return true;
					}
				}
				b_2 position = b_2.q(startOffset).w(task.position);
				if (position.i()) {
					position = b_2.d;
				}

				// Find the queue item of the playlist entry.
				final y1.b_2 queueIterator = new y1.b_2<>(queue);
				final PlaylistEntryIdFilter filter = new PlaylistEntryIdFilter(playlistEntryId);
				final z1.u_2 matching = new z1.u_2<>(queueIterator, filter);
				final v1.t_2 foundId;
				if (matching.hasNext()) {
					foundId = new v1.t_2(((MediaSessionCompat.QueueItem) matching.next()).c);
				} else {
					foundId = v1.t_2.c;
				}
				// -1 means no queue item holds this entry, and in that case no seek is made.
				final long queueId = foundId.a ? foundId.b : -1L;
				if (queueId != -1L) {
					service.seekWithinWindow(task.player, queueId, position.C());
				}
			}
		}
		return true;
	}
}
