/*
 * Acts on the result of a playlist entry query delivered through a Handler. It takes the entry's
 * start offset from the loaded segment values and adds the task's position to it. It then finds
 * the matching item in the media session queue and asks the service to seek within it. Only the
 * QueryStage at ordinal 0 is accepted.
 */
package app.episode;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import java.util.List;

import org.threeten.bp.Duration;

import data.provider.SegmentColumns;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.OptionalLong;

public final class PlaylistEntryHandler implements Handler.Callback {

	public final MediaSessionCallback service;

	public PlaylistEntryHandler(MediaSessionCallback service) {
		this.service = service;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		MediaSessionCallback service = this.service;
		if (MediaSessionCallback.QueryStage.values()[msg.what].ordinal() != 0) {
			throw new IllegalArgumentException();
		}
		final Pair result = (Pair) msg.obj;
		// A null result or missing values mean nothing was loaded, so the message is consumed
		// without seeking.
		if (result != null && result.first != null) {
			final List queue = service.mediaSession.getController().getQueue();
			if (queue != null) {
				final ContentValues descValues = (ContentValues) result.first;
				final MediaSessionCallback.EntryLoadTask task = (MediaSessionCallback.EntryLoadTask) result.second;
				// The entry id is unboxed, so this column must be present.
				final long playlistEntryId = descValues.getAsLong(SegmentColumns.PLAYLIST_ENTRY_ID.columnName());
				Long startOffset = descValues.getAsLong(SegmentColumns.START_OFFSET.columnName());
				if (startOffset == null) {
					// Without a start offset, only a sort order of zero is used as the offset.
					final Long sortOrder = descValues.getAsLong(SegmentColumns.SORT_ORDER.columnName());
					// For example, sort order 0 yields offset 0, while sort order 2 or a missing
					// one yields null and ends handling without a seek.
					startOffset = sortOrder != null && sortOrder != 0L ? null : sortOrder;
					if (startOffset == null) {
						return true;
					}
				}
				// For example, an offset of 60000 ms plus a task position of -90 s gives -30 s,
				// which is clamped to zero so the seek never lands before the item's start.
				Duration position = Duration.ofMillis(startOffset).plus(task.position);
				if (position.isNegative()) {
					position = Duration.ZERO;
				}

				// Find the queue item of the playlist entry.
				final LazyIterator queueIterator = new LazyIterator<>(queue);
				final QueueItemIdPredicate filter = new QueueItemIdPredicate(playlistEntryId);
				final ObjFilter matching = new ObjFilter<>(queueIterator, filter);
				final OptionalLong foundId;
				if (matching.hasNext()) {
					foundId = OptionalLong.of(((MediaSessionCompat.QueueItem) matching.next()).getQueueId());
				} else {
					foundId = OptionalLong.empty();
				}
				// -1 marks that no queue item matched, and then no seek is made.
				final long queueId = foundId.isPresent() ? foundId.getAsLong() : -1L;
				if (queueId != -1L) {
					service.seekWithinWindow(task.player, queueId, position.toMillis());
				}
			}
		}
		return true;
	}
}
