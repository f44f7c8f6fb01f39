/*
 * Handles intents from the Cast media notification, adding two custom actions that move remote
 * playback to the next or previous segment, while other actions go to the framework receiver. A
 * skip finds the current session's remote media client, requires its media status to report
 * command 2 as supported, and reads playlist_entry_id from the media's custom data. It then hands
 * goAsync's pending result to a PlaylistEntryLoader and runs it with that id. When the query
 * finishes, the loader finds the segment at the current stream position and seeks to a
 * neighbouring or the same segment start.
 */
package com.dalrato.wfmu.service.media.session.cast.framework.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;

import app.archive.segments.ProviderBatchOps;

import cast.KeyValuePredicate;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import app.media.customactions.SkipToNextSegmentCustomAction;
import app.media.customactions.SkipToPreviousSegmentCustomAction;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import data.provider.SegmentColumns;

import app.util.AppHelpers;

public final class CastMediaIntentReceiver extends MediaIntentReceiver {

    private void onReceiveOtherActionSkipToNextSegment(Context context, Intent intent) {
        seekToSegmentAsync(context, 1);
    }

    private void onReceiveOtherActionSkipToPreviousSegment(Context context, Intent intent) {
        seekToSegmentAsync(context, -1);
    }

    /**
     * Returns the started loader, or null when there is no Cast context, session, remote client,
     * command support, custom data or usable playlist_entry_id; in those cases no query runs and
     * the intent is dropped.
     */
    private PlaylistEntryLoader seekToSegmentAsync(Context context, int segmentStep) {
        PlaylistEntryLoader loader = null;
        CastContext castContext = AppHelpers.getRemoteContextIfAvailable(context);
        if (castContext == null) return null;
        SessionManager sessionManager = castContext.getSessionManager();
        CastSession castSession = sessionManager.getCurrentCastSession();
        RemoteMediaClient mediaSession = castSession == null ? null : castSession.getRemoteMediaClient();
        if (mediaSession != null) {
            boolean skipSegments = mediaSession.getMediaStatus() != null
                    && mediaSession.getMediaStatus().isMediaCommandSupported(2L);

            if (skipSegments) {
                MediaInfo mediaInfo = mediaSession.getMediaInfo();
                JSONObject jsonData = mediaInfo == null ? null : mediaInfo.getCustomData();
                if (jsonData != null) {
                    long id;
                    try {
                        id = jsonData.getLong("playlist_entry_id");
                    } catch (JSONException e) {
                        return null;
                    }

                    loader = new PlaylistEntryLoader(context, null);
                    loader.segmentStep = segmentStep;
                    // goAsync keeps the broadcast alive past onReceive so the query and seek can
                    // finish in the loader's completion callback.
                    loader.pendingResult = goAsync();
                    loader.execute(id);
                }
            }
        }

        return loader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onReceiveOtherAction(Context context, String action, Intent intent) {
        if (SkipToNextSegmentCustomAction.ACTION_SKIP_TO_NEXT_SEGMENT.equals(action)) {
            onReceiveOtherActionSkipToNextSegment(context, intent);
        } else if (SkipToPreviousSegmentCustomAction.ACTION_SKIP_TO_PREVIOUS_SEGMENT.equals(action)) {
            onReceiveOtherActionSkipToPreviousSegment(context, intent);
        } else {
            super.onReceiveOtherAction(context, action, intent);
        }
    }

    public static final class PlaylistEntryLoader extends ProviderBatchOps.CursorQueryTask {

        /**
         * +1 for next segment, -1 for previous; 0 makes onPostExecute do nothing.
         */
        public int segmentStep;

        public PlaylistEntryLoader(Context context, CancellationSignal cancellationSignal) {
            super(context, null);

            this.idColumn = SegmentColumns.PLAYLIST_ENTRY_ID;
            // Only the row id and start offset are read, as qualified column names.
            this.projection = Stream.of(SegmentColumns._ID, SegmentColumns.START_OFFSET)
                    .map(SegmentColumns::qualifiedName)
                    .toArray(String[]::new);

            // Ascending sort order makes list index match segment order, so adding segmentStep to
            // an index reaches the neighbouring segment.
            sortOrder = String.format("%s ASC", SegmentColumns.SORT_ORDER.qualifiedName());
        }

        @Override
        public void onPostExecute(ArrayList<ContentValues> result) {
            ArrayList<ContentValues> resultList = (ArrayList<ContentValues>) result;
            try {
                if (segmentStep == 0) return;
                if (resultList == null) return;

                Context context = getContext();
                if (context == null) return;

                int nextOrPreviousOrZero = this.segmentStep;

                CastContext castContext = AppHelpers.getRemoteContextIfAvailable(context);
                if (castContext == null) return;
                SessionManager sessionManager = castContext.getSessionManager();
                CastSession castSession = sessionManager.getCurrentCastSession();
                RemoteMediaClient mediaSession = castSession == null ? null : castSession.getRemoteMediaClient();
                if (mediaSession == null) return;

                // This position is compared against start offsets and later a start offset is
                // passed straight to seek, so both are taken to be in the same unit.
                long positionNow = mediaSession.getApproximateStreamPosition();

                // Find the segment that contains the current position
                String startTimeColumn = SegmentColumns.START_OFFSET.columnName();
                Optional<ContentValues> firstMatch = Stream.of(resultList)
                        .filter(new KeyValuePredicate(startTimeColumn, positionNow))
                        .findFirst();
                // indexOf finds the first row equal to the match; no match gives -1 and the method
                // returns without seeking.
                int positionIdx = firstMatch.isPresent()
                        ? resultList.indexOf(firstMatch.get())
                        : -1;

                if (positionIdx == -1) return;

                if (nextOrPreviousOrZero == -1) {
                    ContentValues fromValues = resultList.get(positionIdx);
                    Long startTimeThis = fromValues.getAsLong(startTimeColumn);

                    if (startTimeThis != null) {
                        long timeOrigin = positionNow - startTimeThis;

                        // Within 3000 of the segment start, previous really goes back one segment;
                        // e.g. start 60000 at position 62000 gives 2000 and steps back, while
                        // position 65000 gives 5000 and seeks to 60000.
                        boolean startOfSegment = 3000 >= timeOrigin;

                        if (!startOfSegment) {
                            /** We're more than a few seconds in; seek to beginning of the segment. */
                            nextOrPreviousOrZero = 0;
                        }
                    }
                }

                int targetPositionIdx = positionIdx + nextOrPreviousOrZero;
                // Next from the last segment or previous from the first lands out of range, so
                // nothing is seeked.
                if (targetPositionIdx < 0 || targetPositionIdx >= resultList.size()) return;

                ContentValues toValues = resultList.get(targetPositionIdx);
                Long startTimeTarget = toValues.getAsLong(startTimeColumn);
                if (startTimeTarget == null) return;
                mediaSession.seek(startTimeTarget);

            } finally {
                // Runs on every early return above, so the base task always gets its completion
                // call.
                super.onPostExecute(resultList);
            }
        }
    }
}
