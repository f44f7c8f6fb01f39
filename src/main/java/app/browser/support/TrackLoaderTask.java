/*
 * Background task that loads the live segment behind one playlist entry. It reads the entry's
 * archive and episode ids from the provider, reduces them to a segment id with
 * ProviderBatchOps.ifEqual, and loads that segment with LiveShowLoader. The result is returned as
 * a TrackInfo tagged with parcel. Cancellation is checked before starting, passed into the
 * provider query, and checked again after the segment load. The result is delivered from the
 * background thread through deliverResult and also returned.
 */
package app.browser.support;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.Parcelable;

import app.archive.segments.ProviderBatchOps;
import app.feed2.LiveShowLoader;
import app.util2.CursorUtils;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import task.ContextTask;

import org.threeten.bp.Instant;

import com.annimon.stream.Stream;
import com.annimon.stream.internal.Compat;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjMap;

/**
 * Loads the live segment of a playlist entry, tagged with {@link TrackLoaderTask#parcel}.
 */
public final class TrackLoaderTask extends ContextTask<Long, Void, TrackLoaderTask.TrackInfo> {

    /**
     * Set by the caller before execution and copied unchanged into the result.
     */
    public Parcelable parcel;

    public TrackLoaderTask(Context context, CancellationSignal cancellationSignal) {
        super(context, cancellationSignal, null);
    }

    @Override
    public TrackInfo doInBackground(Long[] ids) {
        TrackInfo result = null;
        if (!isCanceled()) {
            try {
                // Only the first id is used; an empty argument array throws
                // ArrayIndexOutOfBoundsException.
                result = loadTrack(ids[0]);
            } catch (OperationCanceledException ex) {
                // A query canceled through the signal returns null without delivering anything.
                return result;
            }
            // Delivery happens even when the lookup produced null.
            deliverResult(result);
        }
        return result;
    }

    /**
     * Looks up the playlist entry's archive and episode ids and loads the matching segment.
     */
    public TrackInfo loadTrack(long id) {
        final Context context = getContext();
        // Without a context there is no resolver to query, so the load ends with null.
        if (context == null) {
            return null;
        }
        final Uri uri = ContentUris.withAppendedId(
                ProviderContract.PlaylistEntries.CONTENT_URI, id);

        // Column order is fixed: archive id first, episode id second. The projection below follows
        // the same order.
        final PlaylistEntryColumns[] columns = new PlaylistEntryColumns[2];
        final PlaylistEntryColumns archiveId = columns[0] = PlaylistEntryColumns.ARCHIVE_ID;
        final PlaylistEntryColumns episodeId = columns[1] = PlaylistEntryColumns.EPISODE_ID;
        final Stream<PlaylistEntryColumns> columnStream = Stream.of(columns);
        final Function<PlaylistEntryColumns, String> toQualifiedName = PlaylistEntryColumns::qualifiedName;

        // Collects the mapped column names into the projection array.
        final Iterator<String> names = new ObjMap<>(columnStream.iterator(), toQualifiedName);
        final List<String> nameList = new ArrayList<>();
        while (names.hasNext()) {
            nameList.add(names.next());
        }
        // The qualified names are copied into a String array of exactly this size, for example two
        // names giving a projection of length 2.
        final int size = nameList.size();
        // Sizes this close to Integer.MAX_VALUE cannot be allocated as an array, so they are
        // rejected up front.
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] template = new Object[0];
        try {
            template = Arrays.copyOf(template, size);
        } catch (NoSuchMethodError ex) {
            final Object[] copy = (Object[]) Compat.newArrayCompat(template, size);
            System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
            template = copy;
        }
        // The template already has the list's size, so toArray fills it in place.
        final Object[] filled = nameList.toArray(template);
        final String[] projection = new String[size];
        System.arraycopy(filled, 0, projection, 0, size);

        final ContentResolver contentResolver = context.getContentResolver();
        final CancellationSignal cancellationSignal = this.cancellationSignal;
        final Integer queryArchiveId;
        final Integer queryEpisodeId;
        // The cursor is closed on every path. The query receives the cancellation signal and can
        // throw OperationCanceledException, which doInBackground catches.
        try (Cursor cursor = contentResolver.query(
                uri, projection, null, null, null, cancellationSignal)) {
            // No cursor, or a cursor with no row, means the entry does not exist or cannot be
            // read.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // Either id may be null when its column holds no value.
            queryArchiveId = CursorUtils.getIntOrNullByName(cursor, archiveId.columnName());
            queryEpisodeId = CursorUtils.getIntOrNullByName(cursor, episodeId.columnName());
        }

        final Integer segmentId = ProviderBatchOps.ifEqual(queryArchiveId, queryEpisodeId);
        // Without a segment id there is nothing to load.
        if (segmentId == null) {
            return null;
        }
        // The loader runs synchronously on this background thread and does not receive the
        // cancellation signal.
        final LiveShowLoader.LiveSegmentResult loaded =
                (LiveShowLoader.LiveSegmentResult) new LiveShowLoader(context, segmentId).loadInBackground();
        // So cancellation is checked again after loading, which discards a result nobody wants any
        // more.
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            return null;
        }
        return loaded != null ? new TrackInfo(id, this.parcel, loaded.segment, loaded.payload) : null;
    }

    /**
     * Result of a {@link TrackLoaderTask}.
     */
    public static final class TrackInfo {
        public final long id;
        public final Parcelable parcel;
        public final LiveShowLoader.LiveSegment metadata;
        /**
         * Holds the loader's payload value.
         */
        public final Instant artwork;

        public TrackInfo(long id, Parcelable parcel, LiveShowLoader.LiveSegment metadata, Instant artwork) {
            this.id = id;
            this.parcel = parcel;
            this.metadata = metadata;
            this.artwork = artwork;
        }
    }
}
