/*
 * Fills a playback update from the player's current position and duration. The caller passes a
 * PlaybackUpdateTask.Parameter as untyped data. The position is adjusted for a finished or
 * negative value, and only the columns named in requestedFields are written.
 */
package app.episode;

import java.util.EnumSet;

import app.archive.segments.ProviderBatchOps;

import data.provider.PlaylistEntryColumns;

import com.google.android.exoplayer2.Player;

import util.callback.Callback;

/**
 * Copies the player's position and duration into a playback update, limited to the requested
 * columns.
 */
public final class PositionUpdateCallback implements Callback {

    public final Player player;
    public final EnumSet<PlaylistEntryColumns> requestedFields;

    public PositionUpdateCallback(Player player, EnumSet<PlaylistEntryColumns> requestedFields) {
        this.player = player;
        this.requestedFields = requestedFields;
    }

    @Override
    public void invokeCallback(Object data) {
        // Any other kind of data fails this cast with a ClassCastException.
        final ProviderBatchOps.PlaybackUpdateTask.Parameter parameter =
            (ProviderBatchOps.PlaybackUpdateTask.Parameter) data;
        long position = player.getCurrentPosition();
        final long duration = player.getDuration();
        // A position at or past a known end is stored as Long.MIN_VALUE, the mark of a finished
        // entry; a negative position as 0.
        if (duration >= 0L && position >= duration) {
            position = Long.MIN_VALUE;
        } else if (position < 0L) {
            position = 0L;
        }
        if (requestedFields.contains(PlaylistEntryColumns.MEDIA_POSITION)) {
            parameter.mediaPositionMillis = position;
        }
        // An unknown, negative duration leaves mediaDurationMillis as it was.
        if (requestedFields.contains(PlaylistEntryColumns.MEDIA_DURATION) && duration >= 0L) {
            parameter.mediaDurationMillis = duration;
        }
        // This is always assigned, so when DATE_PLAYED is not requested it is reset to false.
        parameter.touchDatePlayed = requestedFields.contains(PlaylistEntryColumns.DATE_PLAYED);
    }
}
