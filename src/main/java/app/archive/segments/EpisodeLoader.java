/*
 * Builds the insert values for one saved segment from its segment row id. It reads the segment row
 * and then its playlist entry row through the content resolver, gathering fields from both in a
 * SegmentBuilder. The builder's toContentValues result is returned, or null when either row is
 * missing. When the load task carries a schedule slot and ProviderBatchOps.hasOnlyFirstId accepts
 * the entry's archive and episode ids, the slot's show id, title, DJ names and start time replace
 * the entry's own. Both queries pass the shared cancellation signal, and every value built by one
 * loader gets the same dateAdded instant.
 */
package app.archive.segments;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import app.feed2.ScheduleLoader;

import app.util.AppHelpers;

import app.util2.CursorUtils;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import com.annimon.stream.Collectors;

import com.annimon.stream.function.Function;
import com.annimon.stream.Collector;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import util.ArrayUtils;

public final class EpisodeLoader implements LongFunction<ContentValues> {

    /**
     * Used to reach the content resolver and, for the slot subtitle, to format the DJ name list.
     */
    public final Context context;
    /**
     * Passed to both queries; ContentResolver.query throws OperationCanceledException once the
     * signal is cancelled.
     */
    public final CancellationSignal cancellationSignal;
    /**
     * Fixed at construction and stamped as dateAdded, so all values one loader builds share one
     * timestamp.
     */
    public final Instant now;
    /**
     * Supplies the optional schedule slot through its mapper field.
     */
    public final ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask valuesLoadTask;

    public EpisodeLoader(ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask segmentValuesLoadTask, Context context,
                         CancellationSignal cancellationSignal, Instant now) {
        valuesLoadTask = segmentValuesLoadTask;
        this.context = context;
        this.cancellationSignal = cancellationSignal;
        this.now = now;
    }

    /**
     * The value is the segment row id and is appended to the segments URI; the playlist entry id
     * read from that row drives the second query. Returns null if either cursor is null or empty.
     */
    @Override
    public ContentValues apply(long value) {
        final ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask segmentValuesLoadTask = valuesLoadTask;
        final Context context = this.context;
        final CancellationSignal cancellationSignal = this.cancellationSignal;
        final Instant now = this.now;
        // One builder collects fields from both rows; the slot branch may later overwrite its
        // date, offset and show fields.
        final ProviderBatchOps.InsertSegmentsTask.SegmentBuilder segmentBuilder = new ProviderBatchOps.InsertSegmentsTask.SegmentBuilder();
        final ScheduleLoader.Slot slot = segmentValuesLoadTask.mapper;
        final ContentResolver contentResolver = context.getContentResolver();

        // Projection for the segment row; fields are read back by name, so the order of columns
        // here does not matter.
        final SegmentColumns[] segmentColumns = {SegmentColumns.PLAYLIST_ENTRY_ID, SegmentColumns.TITLE,
                SegmentColumns.ARTIST, SegmentColumns.ALBUM, SegmentColumns.SET_BREAK, SegmentColumns.START_OFFSET,
                SegmentColumns.ART_URI, SegmentColumns.LABEL, SegmentColumns.YEAR, SegmentColumns.COMMENTS,
                SegmentColumns.NEW_RELEASE};
        final Stream segmentColumnStream = Stream.of(segmentColumns);
        final Function segmentColumnName = (Function<SegmentColumns, String>) SegmentColumns::qualifiedName;
        final ObjMap segmentColumnNames = new ObjMap<>(segmentColumnStream.iterator(), segmentColumnName);
        // The mapped names are drained into a list and copied into an exact-size String array used
        // as the projection.
        final ArrayList<Object> segmentColumnList = new ArrayList<>();
        while (segmentColumnNames.hasNext()) {
            segmentColumnList.add(segmentColumnNames.next());
        }
        final int segmentColumnCount = segmentColumnList.size();
        if (segmentColumnCount >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] segmentColumnArray = new Object[0];
        try {
            segmentColumnArray = Arrays.copyOf(segmentColumnArray, segmentColumnCount);
        } catch (NoSuchMethodError e) {
            final Object[] newArray = (Object[]) ArrayUtils.newArray(segmentColumnArray, segmentColumnCount);
            System.arraycopy(segmentColumnArray, 0, newArray, 0, Math.min(segmentColumnCount, 0));
            segmentColumnArray = newArray;
        }
        final Object[] segmentColumnSource = segmentColumnList.toArray(segmentColumnArray);
        final String[] segmentProjection = new String[segmentColumnCount];
        System.arraycopy(segmentColumnSource, 0, segmentProjection, 0, segmentColumnCount);

        // Both are final and set only inside the cursor block; the early return covers the branch
        // that would leave them unset.
        final long playlistEntryId;
        final Duration startOffset;
        // Try-with-resources closes the cursor on every path, including the null return for a
        // missing row; a null cursor is allowed and simply not closed.
        try (final Cursor segmentCursor = contentResolver.query(
                ContentUris.withAppendedId(ProviderContract.Segments.CONTENT_URI, value),
                segmentProjection, null, null, null, cancellationSignal)) {
            if (segmentCursor != null && segmentCursor.moveToFirst()) {
                playlistEntryId = CursorUtils.getLongOrNullByName(segmentCursor, SegmentColumns.PLAYLIST_ENTRY_ID.columnName());
                segmentBuilder.segmentTitle = CursorUtils.getStringOrNullByName(segmentCursor,
                        SegmentColumns.TITLE.columnName());
                segmentBuilder.segmentArtist = CursorUtils.getStringOrNullByName(segmentCursor,
                        SegmentColumns.ARTIST.columnName());
                segmentBuilder.segmentAlbum = CursorUtils.getStringOrNullByName(segmentCursor,
                        SegmentColumns.ALBUM.columnName());
                final int columnIndexForStartOffsetPlaylist = segmentCursor.getColumnIndexOrThrow(SegmentColumns.START_OFFSET.columnName());
                // The stored start offset is in milliseconds, so 90000 becomes a Duration of 1
                // minute 30 seconds; a NULL column stays null.
                if (segmentCursor.isNull(columnIndexForStartOffsetPlaylist)) {
                    startOffset = null;
                } else {
                    startOffset = Duration.ofMillis(segmentCursor.getLong(columnIndexForStartOffsetPlaylist));
                }
                segmentBuilder.startOffset = startOffset;
                segmentBuilder.segmentArtUri = CursorUtils.getUriOr(segmentCursor,
                        segmentCursor.getColumnIndexOrThrow(SegmentColumns.ART_URI.columnName()),
                        null);
                segmentBuilder.label = CursorUtils.getStringOrNullByName(segmentCursor, SegmentColumns.LABEL.columnName());
                segmentBuilder.year = CursorUtils.getIntOrNullByName(segmentCursor, SegmentColumns.YEAR.columnName());
                segmentBuilder.comments = CursorUtils.getStringOrNullByName(segmentCursor, SegmentColumns.COMMENTS.columnName());
                segmentBuilder.newRelease = CursorUtils.getBooleanOr(segmentCursor,
                        segmentCursor.getColumnIndexOrThrow(SegmentColumns.NEW_RELEASE.columnName()),
                        null);
            } else {
                return null;
            }
        }

        // Projection for the parent playlist entry row, found through the playlist entry id read
        // above.
        final PlaylistEntryColumns[] playlistEntryColumns = {PlaylistEntryColumns.ARCHIVE_ID,
                PlaylistEntryColumns.EPISODE_ID, PlaylistEntryColumns.SEGMENTS_URL, PlaylistEntryColumns.INFO_URL,
                PlaylistEntryColumns.SHOW_ID, PlaylistEntryColumns.TITLE, PlaylistEntryColumns.SUBTITLE,
                PlaylistEntryColumns.DATE_PUBLISHED, PlaylistEntryColumns.ART_URI, PlaylistEntryColumns.SOURCE_URL};
        final Stream entryColumnStream = Stream.of(playlistEntryColumns);
        final Function entryColumnName = (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName;
        final ObjMap entryColumnNames = new ObjMap<>(entryColumnStream.iterator(), entryColumnName);
        final ArrayList<Object> entryColumnList = new ArrayList<>();
        while (entryColumnNames.hasNext()) {
            entryColumnList.add(entryColumnNames.next());
        }
        final int entryColumnCount = entryColumnList.size();
        if (entryColumnCount >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] entryColumnArray = new Object[0];
        try {
            entryColumnArray = Arrays.copyOf(entryColumnArray, entryColumnCount);
        } catch (NoSuchMethodError e) {
            final Object[] newArray = (Object[]) ArrayUtils.newArray(entryColumnArray, entryColumnCount);
            System.arraycopy(entryColumnArray, 0, newArray, 0, Math.min(entryColumnCount, 0));
            entryColumnArray = newArray;
        }
        final Object[] entryColumnSource = entryColumnList.toArray(entryColumnArray);
        final String[] entryProjection = new String[entryColumnCount];
        System.arraycopy(entryColumnSource, 0, entryProjection, 0, entryColumnCount);

        // The playlist entry id comes from the segment row, so this query runs only after the
        // first one found its row.
        try (final Cursor cursor = contentResolver.query(
                ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, playlistEntryId),
                entryProjection, null, null, null, cancellationSignal)) {
            if (cursor != null && cursor.moveToFirst()) {
                final Instant datePublished;
                final int columnIndexForDatePublishedPlaylistEntry = cursor.getColumnIndexOrThrow(PlaylistEntryColumns.DATE_PUBLISHED.columnName());
                // The publish date is stored in epoch seconds, so 3600 becomes the instant one
                // hour after the epoch; NULL stays null.
                if (cursor.isNull(columnIndexForDatePublishedPlaylistEntry)) {
                    datePublished = null;
                } else {
                    datePublished = Instant.ofEpochSecond(cursor.getLong(columnIndexForDatePublishedPlaylistEntry));
                }
                segmentBuilder.datePublished = datePublished;
                segmentBuilder.sourceUrl = CursorUtils.getUriOr(cursor,
                        cursor.getColumnIndexOrThrow(PlaylistEntryColumns.SOURCE_URL.columnName()),
                        null);
                // The archive and episode ids are also kept in locals because the slot check below
                // needs them.
                final Integer archiveId = segmentBuilder.archiveId = CursorUtils.getIntOrNullByName(cursor, PlaylistEntryColumns.ARCHIVE_ID.columnName());
                final Integer episodeId = segmentBuilder.episodeId = CursorUtils.getIntOrNullByName(cursor, PlaylistEntryColumns.EPISODE_ID.columnName());
                segmentBuilder.showId = CursorUtils.getStringOrNullByName(cursor, PlaylistEntryColumns.SHOW_ID.columnName());
                segmentBuilder.showTitle = CursorUtils.getStringOrNullByName(cursor, PlaylistEntryColumns.TITLE.columnName());
                segmentBuilder.showSubtitle = CursorUtils.getStringOrNullByName(cursor, PlaylistEntryColumns.SUBTITLE.columnName());
                segmentBuilder.segmentsUrl = CursorUtils.getUriOr(cursor,
                        cursor.getColumnIndexOrThrow(PlaylistEntryColumns.SEGMENTS_URL.columnName()),
                        null);
                segmentBuilder.infoUrl = CursorUtils.getUriOr(cursor,
                        cursor.getColumnIndexOrThrow(PlaylistEntryColumns.INFO_URL.columnName()),
                        null);
                // Scheme case is ignored, so FILE is dropped too; a null scheme, as in a relative
                // URI, matches neither entry because equalsIgnoreCase with null is false, so such
                // URIs are kept.
                final Uri episodeArtUrl = CursorUtils.getUriOr(cursor,
                        cursor.getColumnIndexOrThrow(PlaylistEntryColumns.ART_URI.columnName()),
                        null);
                // Local file and content art URIs are not kept
                segmentBuilder.episodeArtUrl = episodeArtUrl == null
                        || Stream.of(new String[]{"file", "content"}).anyMatch(new EqualsIgnoreCasePredicate(episodeArtUrl.getScheme())) ? null : episodeArtUrl;
                // Runs only when a slot is present and ProviderBatchOps.hasOnlyFirstId accepts the
                // two ids read above; otherwise the entry's own show fields and date stay.
                if (slot != null && ProviderBatchOps.hasOnlyFirstId(archiveId, episodeId)) {
                    // Take the show details and start time from the schedule slot
                    final String slotShowTitle = TextUtils.isEmpty(slot.show.title) ? null : slot.show.title;
                    // DJ names are filtered to non-empty ones and collected by hand through the
                    // collector's supplier, accumulator and finisher; the finisher is applied only
                    // when the collector has one.
                    final Stream artistStream = Stream.of(slot.show.djNames);
                    final ObjFilter artistIterator = new ObjFilter<>(artistStream.iterator(), NonEmptyStringPredicate.INSTANCE);
                    final Collector collector = (Collector) Collectors.toUnmodifiableList();
                    final Object artists = collector.supplier().get();
                    while (artistIterator.hasNext()) {
                        final Object artist = artistIterator.next();
                        collector.accumulator().accept(artists, artist);
                    }
                    final Function finisher = collector.finisher();
                    // The resulting list is joined into readable text by
                    // AppHelpers.formatListWithConjunction and later stored as the show subtitle.
                    final SpannableStringBuilder slotShowSubtitle = AppHelpers.formatListWithConjunction(context,
                            (Collection) (finisher != null ? finisher.apply(artists) : artists));
                    // The publish date becomes the slot's start, so the offset is recomputed
                    // against it below.
                    segmentBuilder.datePublished = slot.timeRange.getLower();
                    // Worked case: an entry published at 19:00 with a 75 minute offset gives
                    // 20:15, which lies inside a 20:00 to 21:00 slot, so the offset becomes 15
                    // minutes. If the moment lies outside the slot, the offset read from the
                    // segment row is kept.
                    if (startOffset != null && slot.timeRange.contains(datePublished.plus(startOffset))) {
                        segmentBuilder.startOffset = Duration.between(segmentBuilder.datePublished,
                                datePublished.plus(startOffset));
                    }
                    segmentBuilder.showId = slot.show.showId;
                    segmentBuilder.showTitle = slotShowTitle;
                    segmentBuilder.showSubtitle = slotShowSubtitle.toString();
                }
                // dateAdded is set last, after any slot overrides, from the loader's fixed
                // instant.
                segmentBuilder.dateAdded = now;
            } else {
                return null;
            }
        }

        // Builder output, reached only when both rows were found.
        return segmentBuilder.toContentValues();
    }
}
