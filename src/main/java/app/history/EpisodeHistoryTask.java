/*
 * Records a played episode and its playback segment in a content provider's history tables, as a
 * background task. doInBackground first looks up the episode through findEpisodeId, matching on
 * archive id, episode id, show id and publish time. It then either refreshes changed columns with
 * applyEpisodeUpdate or inserts a new episode row. Next it reuses the newest matching segment
 * found by findHistoryUri, or inserts a new one and trims older segments found by
 * findOldHistoryIds. Updates built by newNullableUpdate change a row only when a value differs, so
 * change notifications go out only when a row really changed. Input arrives as an immutable
 * EpisodeParams made by its Builder.
 */
package app.history;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.einzelcode.woofmoo.R;

import java.util.ArrayList;

import task.ContextTask;

import app.util.AppHelpers;
import app.util2.CursorUtils;

import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;
import data.provider.ProviderContract;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import com.annimon.stream.Stream;

/**
 * Takes EpisodeParams as input and produces neither progress nor a result. The work is done for
 * its side effects on the history tables and for the change notifications it sends.
 */
public final class EpisodeHistoryTask extends ContextTask<EpisodeHistoryTask.EpisodeParams, Void, Void> {
    /**
     * Index of the single params element that is processed. findOldHistoryIds also uses it as the
     * starting slot when it fills its id array.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Builds an update that writes value into columnName only when the stored value differs from
     * it, so the batch result count is above zero only for a real change. For example, "Foo" gives
     * the selection "title IS NOT ?" with the argument "Foo". A null value formats to "title IS
     * NOT null" with no arguments, which sets NULL only on rows that are not already NULL.
     */
    public static ContentProviderOperation newNullableUpdate(Uri uri, String columnName, Object value) {
        // When value is null, %2$s receives a null argument, which String.format prints as the
        // word null; SQL reads that as the NULL literal. Otherwise a ? placeholder is bound to the
        // value below.
        String selectionClause = String.format(
                "%1$s IS NOT %2$s",
                columnName,
                value == null ? null : "?");
        // Non-string values are bound as text through String.valueOf; for example, an offset of
        // 90000 ms becomes the argument "90000".
        String[] args = null;
        if (value != null) {
            args = new String[] {String.valueOf(value)};
        }
        // The update targets the row given by uri, and the selection further limits it to rows
        // whose value differs.
        return ContentProviderOperation.newUpdate(uri)
                .withValue(columnName, value)
                .withSelection(selectionClause, args)
                .build();
    }

    /**
     * Passes the context and cancellation signal to ContextTask; the query helpers below hand that
     * signal to each resolver query.
     */
    public EpisodeHistoryTask(Context context, ContentObserver observer, CancellationSignal cancellationSignal) {
        super(context, cancellationSignal, null);
    }

    /**
     * Runs the episode step, then the history-segment step, then one batch apply and a
     * notification. Any early return leaves earlier steps committed, because the steps do not
     * share one transaction.
     */
    @Override
    public Void doInBackground(EpisodeParams ... params) {
        final int length = params.length;
        // Only the first element is read, so extra params are ignored and an empty call throws
        // ArrayIndexOutOfBoundsException.
        final EpisodeParams p = params[DEFAULT_INDEX];

        final Context context = getContext();
        // Nothing is written when the context is gone or the task was cancelled before starting.
        if (context != null && !isCanceled()) {
            final ContentResolver resolver = context.getContentResolver();

            try {
                // See if episode has already been added.
                Long episodeId = findEpisodeId(
                        resolver,
                        p.archiveId,
                        p.episodeId,
                        p.showId,
                        p.published);

                // Stops before any write when cancellation arrived during the lookup.
                if (isCanceled()) {
                    return null;
                }

                // If the episode already exists, update it with any changed data.
                long historyId = -1;
                if (episodeId != null) {
                    // Each of the five operations in this batch is a change-detecting update, so a
                    // count above zero means that column really changed.
                    final ContentProviderResult[] updateResults = applyEpisodeUpdate(resolver, episodeId,
                            p.title,
                            p.subtitle,
                            p.segmentsUrl,
                            p.infoUrl,
                            p.artUrl);

                    throwIfCanceled();

                    // Notifies on the episode only when at least one column differed, which avoids
                    // waking observers for an identical replay.
                    boolean updateNotificationNeeded = false;
                    for (ContentProviderResult updateResult : updateResults) {
                        if (updateResult.count > 0) {
                            updateNotificationNeeded = true;
                            break;
                        }
                    }

                    if (updateNotificationNeeded) {
                        // Send out an update notification on the episode uri.
                        Uri updateUri = ContentUris.withAppendedId(
                                ProviderContract.HistoryEpisodes.CONTENT_URI,
                                episodeId);
                        resolver.notifyChange(updateUri, observer);
                    }

                    // Check if a matching history record already exists for this episode.
                    Uri historyUri = findHistoryUri(
                            resolver,
                            episodeId,
                            p.historyTitle,
                            p.historyArtist);

                    // -1 marks "no matching segment", which sends the code below into the insert
                    // path.
                    historyId = historyUri == null ? -1 : ContentUris.parseId(historyUri);

                } else {
                    // We need to add an episode to the db since it doesn't exist.
                    final ContentValues episodeValues = new ContentValues(9);
                    episodeValues.put(HistoryEpisodeColumns.ARCHIVE_ID.columnName(), p.archiveId);
                    episodeValues.put(HistoryEpisodeColumns.EPISODE_ID.columnName(), p.episodeId);
                    episodeValues.put(HistoryEpisodeColumns.SHOW_ID.columnName(), p.showId);
                    episodeValues.put(HistoryEpisodeColumns.TITLE.columnName(), AppHelpers.toStringOrNull(p.title));
                    episodeValues.put(HistoryEpisodeColumns.SUBTITLE.columnName(), AppHelpers.toStringOrNull(p.subtitle));
                    episodeValues.put(HistoryEpisodeColumns.DATE_PUBLISHED.columnName(), Long.valueOf(p.published.getEpochSecond()));
                    episodeValues.put(HistoryEpisodeColumns.SEGMENTS_URL.columnName(), AppHelpers.toStringOrNull(p.segmentsUrl));
                    episodeValues.put(HistoryEpisodeColumns.INFO_URL.columnName(), AppHelpers.toStringOrNull(p.infoUrl));
                    episodeValues.put(HistoryEpisodeColumns.ART_URL.columnName(), AppHelpers.toStringOrNull(p.artUrl));
                    // A null return from insert maps to -1 and ends the task, so no segment is
                    // ever linked to a missing episode.
                    final Uri episodeUri = resolver.insert(ProviderContract.HistoryEpisodes.CONTENT_URI, episodeValues);
                    episodeId = episodeUri == null ? -1L : ContentUris.parseId(episodeUri);

                    if (episodeId == -1) {
                        return null;
                    }
                }

                // Collects the segment operations so they are applied together in one applyBatch
                // call after the insert-or-update decision.
                final ArrayList<ContentProviderOperation> operations = new ArrayList(7);

                // If no existing history record was found above, then we need to
                // create a new history entry for this episode.
                Uri historyUri;
                // Position in the batch results of the cleanup delete, or -1 when no delete was
                // queued. When a delete is queued it is the first operation, so this value is 0.
                final int cleanupOperationsIndex;
                // True when a new segment was inserted, which forces a notification even if none
                // of the batch updates changed a row.
                boolean historyInsertedInOperations = false;

                // New segment path. It inserts directly, and not through the batch, because the
                // new id is needed to exclude this row from cleanup.
                if (historyId == -1) {
                    // Add an entry in the history table for this episode.
                    final ContentValues historyValues = new ContentValues(5);
                    historyValues.put(HistorySegmentColumns.DATE_PLAYED.columnName(), Long.valueOf(p.lastPlayed.toEpochMilli()));
                    historyValues.put(HistorySegmentColumns.HISTORY_EPISODE_ID.columnName(), episodeId);
                    historyValues.put(HistorySegmentColumns.TITLE.columnName(), p.historyTitle);
                    historyValues.put(HistorySegmentColumns.ARTIST.columnName(), p.historyArtist);
                    historyValues.put(HistorySegmentColumns.ALBUM.columnName(), p.historyAlbum);
                    // The segment stores the play time in epoch milliseconds, while the episode
                    // row stores its publish date in epoch seconds.
                    historyUri = resolver.insert(ProviderContract.HistorySegments.CONTENT_URI, historyValues);

                    if (isCanceled()) {
                        return null;
                    }

                    historyId = historyUri == null ? -1 : ContentUris.parseId(historyUri);

                    if (historyId == -1) {
                        return null;
                    }

                    // With a maximum of 2 or less, no trimming is done at all.
                    final int maxNumOfHistoryEntries = context.getResources().getInteger(R.integer.max_history_segments_count);
                    if (maxNumOfHistoryEntries <= 2) {
                        cleanupOperationsIndex = -1;
                    } else {
                        // Delete the oldest history entries, leaving room for the one just added.
                        final int maxOldEntriesToConsider = maxNumOfHistoryEntries - 1;

                        // Find the old history records.
                        final long[] oldHistoryRecordsIds = findOldHistoryIds(resolver, maxOldEntriesToConsider, historyId);

                        // Example: a maximum of 50 gives 49 rows to keep besides the new one.
                        // findOldHistoryIds skips the 49 most recently played other rows and
                        // returns the rest, so 50 rows remain after the delete.
                        if (oldHistoryRecordsIds != null && oldHistoryRecordsIds.length > 0) {
                            // The list is still empty here, so the delete is queued at index 0 and
                            // its result is read from results[0].
                            cleanupOperationsIndex = operations.size();

                            // One placeholder per id to delete.
                            final ArrayList<String> placeholders = new ArrayList<>(oldHistoryRecordsIds.length);
                            for (int index = 0; index < oldHistoryRecordsIds.length; index++) {
                                placeholders.add("?");
                            }
                            final String[] deleteArgs = new String[oldHistoryRecordsIds.length];
                            for (int index = 0; index < oldHistoryRecordsIds.length; index++) {
                                deleteArgs[index] = String.valueOf(oldHistoryRecordsIds[index]);
                            }

                            // Deletes the old ids by an IN list with one bound argument per id,
                            // for example "_id IN (?, ?, ?)".
                            operations.add(
                                    ContentProviderOperation.newDelete(ProviderContract.HistorySegments.CONTENT_URI)
                                            .withSelection(
                                                    String.format(
                                                            "%s IN (%s)",
                                                            HistorySegmentColumns._ID.qualifiedName(),
                                                            TextUtils.join(", ", placeholders)),
                                                    deleteArgs)
                                            .build()
                            );
                        } else {
                            cleanupOperationsIndex = -1;
                        }
                    }

                    // Set only after a successful insert; every failing branch above has already
                    // returned.
                    historyInsertedInOperations = true;
                } else {
                    // Existing segment path: builds the row uri from the id that findHistoryUri
                    // found.
                    historyUri = ContentUris.withAppendedId(ProviderContract.HistorySegments.CONTENT_URI, historyId);

                    // We are updating an existing history record.
                    final long lastPlayedMillis = p.lastPlayed.toEpochMilli();
                    // The play date is rewritten only when it differs from the stored value and
                    // the row is not already the most recently played one in history_segments.
                    // Both arguments are bound as text: the play time and the row id.
                    final String lastPlayedColumnName = HistorySegmentColumns.DATE_PLAYED.columnName();

                    // Only update the play date if it changed and this is not already the most recent record.
                    operations.add(ContentProviderOperation.newUpdate(historyUri)
                            .withValue(lastPlayedColumnName, lastPlayedMillis)
                            .withSelection(
                                    String.format(
                                            "%1$s IS NOT ? AND ? != (SELECT %2$s FROM %3$s ORDER BY %1$s DESC LIMIT 1)",
                                            lastPlayedColumnName,
                                            HistorySegmentColumns._ID.columnName(),
                                            "history_segments"),
                                    new String[] { Long.toString(lastPlayedMillis), Long.toString(historyId)})
                            .build()
                    );

                    // Update these values if they have changed.
                    operations.add(newNullableUpdate(historyUri, HistorySegmentColumns.TITLE.columnName(), p.historyTitle));
                    // The artist, like the title, is part of the lookup key in findHistoryUri, so
                    // here this update only changes the value between null and non-null forms.
                    operations.add(newNullableUpdate(historyUri, HistorySegmentColumns.ARTIST.columnName(), p.historyArtist));
                    operations.add(newNullableUpdate(historyUri, HistorySegmentColumns.ALBUM.columnName(), p.historyAlbum));

                    // No cleanup is queued on the update path, because no row was added.
                    cleanupOperationsIndex = -1;
                }

                // Update the start offset column if it has changed.
                operations.add(newNullableUpdate(historyUri, HistorySegmentColumns.START_OFFSET.columnName(), p.offset == null ? null : p.offset.toMillis()));
                // These two updates run on both paths. After a fresh insert they can only fill in
                // values, since the insert left these columns unset.
                operations.add(newNullableUpdate(historyUri, HistorySegmentColumns.ART_URI.columnName(), AppHelpers.toStringOrNull(p.historyArtUri)));

                // Now apply the operations from above.
                ContentProviderResult[] results;
                try {
                    // A failed batch ends the task without a notification. By then the inserts
                    // already done stay in place.
                    results = resolver.applyBatch("com.dalrato.wfmu.provider", operations);
                    throwIfCanceled();
                } catch (OperationApplicationException | RemoteException e) {
                    return null;
                }

                boolean updated;

                // A fresh insert always counts as a change. Otherwise any operation that touched a
                // row, whether an update or the cleanup delete, triggers a notification.
                if (historyInsertedInOperations) {
                    updated = true;
                } else {
                    updated = false;
                    for (ContentProviderResult updateResult : results) {
                        if (updateResult.count > 0) {
                            updated = true;
                            break;
                        }
                    }
                }

                if (updated) {
                    // Send out an update notification on the history uri.
                    final Uri notifyUri;
                    // When the cleanup removed rows, observers of the whole segments table must
                    // hear of it, so the table uri is used instead of the single-row uri.
                    if (cleanupOperationsIndex >= 0 && results[cleanupOperationsIndex].count > 0) {
                        // Old entries were deleted, so notify on the whole history table.
                        notifyUri = ProviderContract.HistorySegments.CONTENT_URI;
                    } else {
                        // Default update uri.
                        notifyUri = historyUri;
                    }

                    resolver.notifyChange(notifyUri, observer);
                }
            } catch (OperationCanceledException | OperationApplicationException | RemoteException ignored) {}
        }

        // The task always returns null; success and failure can be told apart only by the
        // notifications and the stored rows.
        return null;
    }

    /**
     * Returns the id of the first episode row matching all four keys, or null when none matches or
     * the query gives no cursor. The archive and episode ids are formatted straight into the SQL
     * as numbers or as NULL, so "IS" matches null keys too.
     */
    public final Long findEpisodeId(
            final ContentResolver resolver,
            final Integer ArchiveId,
            final Integer EpisodeId,
            final String ShowId,
            final Instant PublishDate) {

        // The placeholders appear in the order publish time, then show id, which matches the order
        // of the argument array below. When the show id is null, the text NULL replaces its
        // placeholder.
        final String where = String.format(
                "%s IS %s AND %s IS %s AND %s is ? AND %s IS %s",
                HistoryEpisodeColumns.ARCHIVE_ID.qualifiedName(),
                ArchiveId,
                HistoryEpisodeColumns.EPISODE_ID.qualifiedName(),
                EpisodeId,
                HistoryEpisodeColumns.DATE_PUBLISHED.qualifiedName(),
                HistoryEpisodeColumns.SHOW_ID.qualifiedName(),
                ShowId == null ? "NULL" : "?");

        // Drops the show id argument when it is null.
        final String[] args = Stream.of(new String[] {String.valueOf(PublishDate.getEpochSecond()), ShowId})
                .withoutNulls()
                .toArray(String[]::new);

        // Stays null when the cursor is empty; the id column is read by name from the first row
        // only.
        Long episodeId = null;

        // try-with-resources closes the cursor on every path, including the early null return.
        try (Cursor cursor = resolver.query(
                ProviderContract.HistoryEpisodes.CONTENT_URI,
                new String[] {HistoryEpisodeColumns._ID.qualifiedName()},
                where,
                args,
                null,
                cancellationSignal
        )) {
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                episodeId = CursorUtils.getLongOrNullByName(cursor, HistoryEpisodeColumns._ID.columnName());
            }
        }
        return episodeId;
    }

    /**
     * Lists the ids of segments other than the excluded ones, newest play first, skipping the
     * first numberOfHistoryItemsToExclude rows. These are the rows older than the kept window. It
     * returns null when the query gives no cursor, and an empty array when nothing lies past the
     * window.
     */
    public final long[] findOldHistoryIds(
            final ContentResolver resolver,
            final int numberOfHistoryItemsToExclude,
            final long... oldHistoryIdsToExclude
    ) {
        final String where;
        final String[] args;
        // With no ids to exclude, no selection is applied and every segment takes part in the
        // ordering.
        if (oldHistoryIdsToExclude.length == 0) {
            args = null;
            where = null;
        } else {
            // One placeholder per id to exclude.
            final ArrayList<String> placeholders = new ArrayList<>(oldHistoryIdsToExclude.length);
            for (int index = 0; index < oldHistoryIdsToExclude.length; index++) {
                placeholders.add("?");
            }
            where = String.format(
                    "%s NOT IN (%s)",
                    HistorySegmentColumns._ID.qualifiedName(),
                    TextUtils.join(", ", placeholders));
            args = new String[oldHistoryIdsToExclude.length];
            for (int index = 0; index < oldHistoryIdsToExclude.length; index++) {
                args[index] = String.valueOf(oldHistoryIdsToExclude[index]);
            }
        }
        // SQLite's LIMIT -1 means no limit, so the OFFSET alone skips the newest rows. For
        // example, OFFSET 49 returns from the 50th most recent row onward.
        final String sortOrder = String.format(
                "%s DESC LIMIT -1 OFFSET %s",
                HistorySegmentColumns.DATE_PLAYED.qualifiedName(),
                Integer.toString(numberOfHistoryItemsToExclude)
        );

        long[] oldHistoryRecordsIds = null;
        try (Cursor cursor = resolver.query(
                ProviderContract.HistorySegments.CONTENT_URI,
                new String[] {HistorySegmentColumns._ID.qualifiedName()},
                where,
                args,
                sortOrder,
                cancellationSignal
        )) {
            if (cursor == null) {
                return null;
            }
            int index = DEFAULT_INDEX;
            final int idColumnIndex = cursor.getColumnIndexOrThrow(HistorySegmentColumns._ID.columnName());

            // The array is sized from the cursor count, and moveToNext starts before the first
            // row, so every row fills one slot in order.
            oldHistoryRecordsIds = new long[cursor.getCount()];
            while (cursor.moveToNext()) {
                oldHistoryRecordsIds[index] = cursor.getLong(idColumnIndex);
                index += 1;
            }
        }

        return oldHistoryRecordsIds;
    }

    /**
     * Returns the uri of the most recently played segment of this episode with the same title and
     * artist, or null when none matches. Null title or artist values match stored NULLs through
     * "IS null".
     */
    public final Uri findHistoryUri(
            final ContentResolver resolver,
            final long episodeId,
            final String title,
            final String artist) {

        // As in newNullableUpdate, a null title or artist formats as the literal null, and the
        // argument array below drops the matching value so that the placeholders and arguments
        // stay aligned.
        final String where = String.format(
                "%s = ? AND %s IS %s AND %s IS %s",
                HistorySegmentColumns.HISTORY_EPISODE_ID.qualifiedName(),
                HistorySegmentColumns.TITLE.qualifiedName(),
                title == null ? null : "?",
                HistorySegmentColumns.ARTIST.qualifiedName(),
                artist == null ? null : "?"
        );
        // Drops the title and artist arguments when they are null.
        final String[] args = Stream.of(new String[] {String.valueOf(episodeId), title, artist})
                .withoutNulls()
                .toArray(String[]::new);
        // Several segments can match; ordering by play time with LIMIT 1 picks the newest.
        final String sortOrder = String.format(
                "%s DESC LIMIT 1",
                HistorySegmentColumns.DATE_PLAYED.qualifiedName()
        );

        Uri historyUri = null;
        try (Cursor cursor = resolver.query(
                ProviderContract.HistorySegments.CONTENT_URI,
                new String[] {HistorySegmentColumns._ID.qualifiedName()},
                where,
                args,
                sortOrder,
                cancellationSignal
        )) {
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                final int colIndex = cursor.getColumnIndexOrThrow(HistorySegmentColumns._ID.columnName());
                final long existingHistoryId = cursor.getLong(colIndex);
                historyUri = ContentUris.withAppendedId(ProviderContract.HistorySegments.CONTENT_URI, existingHistoryId);
            }
        }

        return historyUri;
    }

    /**
     * Applies change-detecting updates for the five mutable episode columns and returns their
     * results, one per column in this order: title, subtitle, segments url, info url and art url.
     * The identity keys are never changed here. Failures are thrown to the caller.
     */
    public final ContentProviderResult[] applyEpisodeUpdate(
            final ContentResolver resolver,
            final long episodeId,
            final CharSequence title,
            final CharSequence subTitle,
            final Uri segmentsUrl,
            final Uri infoUrl,
            final Uri artUrl
    ) throws OperationApplicationException, RemoteException {

        // The CharSequence and Uri inputs go through AppHelpers.toStringOrNull, so null inputs
        // produce NULL-valued updates.
        final ArrayList<ContentProviderOperation> operations = new ArrayList(5);
        final Uri updateUri = ContentUris.withAppendedId(
                ProviderContract.HistoryEpisodes.CONTENT_URI,
                episodeId);

        operations.add(newNullableUpdate(updateUri, HistoryEpisodeColumns.TITLE.columnName(), AppHelpers.toStringOrNull(title)));
        operations.add(newNullableUpdate(updateUri, HistoryEpisodeColumns.SUBTITLE.columnName(), AppHelpers.toStringOrNull(subTitle)));
        operations.add(newNullableUpdate(updateUri, HistoryEpisodeColumns.SEGMENTS_URL.columnName(), AppHelpers.toStringOrNull(segmentsUrl)));
        operations.add(newNullableUpdate(updateUri, HistoryEpisodeColumns.INFO_URL.columnName(), AppHelpers.toStringOrNull(infoUrl)));
        operations.add(newNullableUpdate(updateUri, HistoryEpisodeColumns.ART_URL.columnName(), AppHelpers.toStringOrNull(artUrl)));
        // All five updates are sent together in a single applyBatch call to the same provider
        // authority as the segment batch.
        ContentProviderResult[] results = resolver.applyBatch("com.dalrato.wfmu.provider", operations);

        return results;
    }

    /**
     * Immutable input for the task. The constructor is private, so instances come only from
     * Builder.build, which guarantees non-null lastPlayed and published values.
     */
    public static final class EpisodeParams {
        public final Integer archiveId;
        public final Integer episodeId;
        public final Instant lastPlayed;
        public final String showId;
        public final CharSequence title;
        public final CharSequence subtitle;
        public final Instant published;
        public final Uri segmentsUrl;
        public final Uri infoUrl;
        public final Uri artUrl;
        public final String historyTitle;
        public final String historyArtist;
        public final String historyAlbum;
        public final Duration offset;
        public final Uri historyArtUri;

        private EpisodeParams(
                final Integer archiveId,
                final Integer episodeId,
                final Instant lastPlayed,
                final String showId,
                final CharSequence title,
                final CharSequence subtitle,
                final Instant published,
                final Uri segmentsUrl,
                final Uri infoUrl,
                final Uri artUrl,
                final String historyTitle,
                final String historyArtist,
                final String historyAlbum,
                final Duration offset,
                final Uri historyArtUri) {

            this.archiveId = archiveId;
            this.episodeId = episodeId;
            this.lastPlayed = lastPlayed;
            this.showId = showId;
            this.title = title;
            this.subtitle = subtitle;
            this.published = published;
            this.segmentsUrl = segmentsUrl;
            this.infoUrl = infoUrl;
            this.artUrl = artUrl;
            this.historyTitle = historyTitle;
            this.historyArtist = historyArtist;
            this.historyAlbum = historyAlbum;
            this.offset = offset;
            this.historyArtUri = historyArtUri;
        }

        /**
         * Mutable holder with public fields; callers set the fields directly and then call build.
         * Fields left unset become null in the params.
         */
        public static final class Builder {
            public Integer archiveId;
            public Integer episodeId;
            public Instant lastPlayed;
            public String showId;
            public CharSequence title;
            public CharSequence subtitle;
            public Instant published;
            public Uri segmentsUrl;
            public Uri infoUrl;
            public Uri artUrl;
            public String historyTitle;
            public String historyArtist;
            public String historyAlbum;
            public Duration offset;
            public Uri historyArtUri;

            /**
             * Fails with IllegalStateException when lastPlayed or published is missing, because
             * doInBackground reads both without a null check, for the epoch seconds and epoch
             * milliseconds it stores.
             */
            public EpisodeParams build() {
                // The play and publish times are required.
                if (lastPlayed == null || published == null) {
                    throw new IllegalStateException();
                }

                return new EpisodeParams(
                        archiveId,
                        episodeId,
                        lastPlayed,
                        showId,
                        title,
                        subtitle,
                        published,
                        segmentsUrl,
                        infoUrl,
                        artUrl,
                        historyTitle,
                        historyArtist,
                        historyAlbum,
                        offset,
                        historyArtUri
                );
            }
        }
    }
}
