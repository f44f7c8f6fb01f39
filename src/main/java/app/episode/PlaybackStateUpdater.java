/*
 * Copies the player's current position and duration into a playback update, writing only the
 * columns named in requestedFields.
 */
package app.episode;

import java.util.EnumSet;

import app.archive.segments.ProviderBatchOps;

import data.provider.PlaylistEntryColumns;

import com.google.android.exoplayer2.Player;

import callback.Sink;

public final class PlaybackStateUpdater implements Sink {

	public final EnumSet requestedFields;
	public final Player playbackState;

	public PlaybackStateUpdater(Player playbackState, EnumSet requestedFields) {
		this.playbackState = playbackState;
		this.requestedFields = requestedFields;
	}

	@Override
	public final void consume(Object u) {
		Player playbackState = this.playbackState;
		long position = playbackState.getCurrentPosition();
		long duration = playbackState.getDuration();
		// A position at or past a known duration becomes Long.MIN_VALUE, e.g. 5000 ms with
		// duration 5000 ms. A negative position is clamped to 0. A negative duration skips the end
		// check.
		if (duration >= 0L && position >= duration) {
			position = Long.MIN_VALUE;
		} else if (position < 0L) {
			position = 0L;
		}

		ProviderBatchOps.PlaybackUpdateTask.Update.Values values = (ProviderBatchOps.PlaybackUpdateTask.Update.Values) u;
		EnumSet requestedFields = this.requestedFields;
		if (requestedFields.contains(PlaylistEntryColumns.MEDIA_POSITION)) {
			values.setPosition(position);
		}
		if (requestedFields.contains(PlaylistEntryColumns.MEDIA_DURATION)) {
			values.update.duration = duration;
		}
		// datePlayed is always overwritten: true only when DATE_PLAYED was requested, false
		// otherwise.
		values.update.datePlayed = requestedFields.contains(PlaylistEntryColumns.DATE_PLAYED);
	}
}
