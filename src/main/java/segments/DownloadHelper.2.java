package segments;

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
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.SegmentsParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;
import data.provider.SegmentColumns;
import task.ContextTask;
import text.Strings;
import app.util2.CursorUtils;

/**
 * Performs the fetching and parsing of a playlist, creating/deleting/updating database records
 * for an episode.
 */
public final class DownloadHelper {

    /**
     * Fetches a segments file, inserting each found segment into the db.
     * Synchronous and long-running. Must be executed from a non-UI thread.
     *
     * @return The segment uris, or null if nothing could be loaded
     */
    public static Uri[] updateEpisodeSegments(Context context, CancellationSignal signal,
                                              ContentObserver observer, long entryId, boolean notify,
                                              jf.b_2 duration, boolean replace)
            throws OperationApplicationException, RemoteException {

        final SegmentColumns entryIdColumn = SegmentColumns.PLAYLIST_ENTRY_ID;
        final ContentResolver resolver = context.getContentResolver();
        final PlaylistEntryColumns[] columns = new PlaylistEntryColumns[]{
                PlaylistEntryColumns.ARCHIVE_ID,
                PlaylistEntryColumns.EPISODE_ID,
                PlaylistEntryColumns.SEGMENTS_URL
        };
        final v1.u_2 columnStream = v1.u_2.l0(columns);
        final w1.i_2 qualify = (w1.i_2<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName;
        final z1.a0_2 nameIterator = new z1.a0_2<>(columnStream.b, qualify);
        ArrayList names = new ArrayList<>();
        while (nameIterator.hasNext()) {
            names.add(nameIterator.next());
        }
        int nameCount = names.size();
        // 2147483639 is Integer.MAX_VALUE - 8. Larger counts are rejected before any array is
        // sized.
        if (nameCount >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] nameBuffer = new Object[0];
        try {
            // The source buffer is always empty, so min(count, 0) is 0 in the fallback and nothing
            // is copied. Only the new length matters.
            nameBuffer = Arrays.copyOf(nameBuffer, nameCount);
        } catch (NoSuchMethodError e) {
            Object[] resized = (Object[]) u1.a.D(nameBuffer, nameCount);
            System.arraycopy(nameBuffer, 0, resized, 0, Math.min(nameCount, 0));
            nameBuffer = resized;
        }
        // The buffer already has the exact size, so toArray fills it in place and the copy below
        // only narrows the element type.
        Object[] nameArray = names.toArray(nameBuffer);
        final String[] projection = new String[nameCount];
        System.arraycopy(nameArray, 0, projection, 0, nameCount);
        final Uri entryUri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, entryId);

        boolean onlyHasArchiveId;
        Uri segmentsUri;
        // A null cursor or a missing entry row makes the whole update return null before any
        // network or database work.
        try (Cursor cursor = resolver.query(entryUri, projection, null, null, null, signal)) {
            if (cursor == null) {
                return null;
            } else if (!cursor.moveToFirst()) {
                return null;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider returns a
            // column under a different name.
            final int archiveIdIndex = cursor.getColumnIndexOrThrow(PlaylistEntryColumns.ARCHIVE_ID.columnName());
            final Integer archiveId = cursor.isNull(archiveIdIndex) ? null : cursor.getInt(archiveIdIndex);
            final int episodeIdIndex = cursor.getColumnIndexOrThrow(PlaylistEntryColumns.EPISODE_ID.columnName());
            final Integer episodeId = cursor.isNull(episodeIdIndex) ? null : cursor.getInt(episodeIdIndex);
            // True only when the archive id is set and the episode id is null. This selects the
            // ongoing playlist type and the offset carry-over below.
            onlyHasArchiveId = hasOnlyFirstId(archiveId, episodeId);
            final int segmentsUrlIndex = cursor.getColumnIndexOrThrow(PlaylistEntryColumns.SEGMENTS_URL.columnName());
            if (!cursor.isNull(segmentsUrlIndex)) {
                final String segmentsUrl = cursor.getString(segmentsUrlIndex);
                segmentsUri = Uri.parse(segmentsUrl);
            } else if (onlyHasArchiveId) {
                // Most likely, this is an ongoing (upcoming) episode
                segmentsUri = Uri.parse(
                        SegmentsParser.buildCurrentPlaylistRequest(ifEqual(archiveId, episodeId)).build().url);
            } else if (episodeId != null) {
                // No segments URL for the archive episode
                segmentsUri = Uri.parse(SegmentsParser.buildStarttimesRequest(episodeId).build().url);
            } else {
                // An entry with no segments URL and neither id pattern has nothing to fetch.
                return null;
            }
        }

        final qe.h_2 cc = qe.h_2.n;
        final SegmentsParser.PlaylistType pt = onlyHasArchiveId
                ? SegmentsParser.PlaylistType.ONGOING : SegmentsParser.PlaylistType.ARCHIVE;
        final qe.w_2 url = qe.w_2.n(segmentsUri.toString());
        ContentValues[] sorted;
        // An unparseable URL is treated like a failed load.
        if (url == null) {
            sorted = null;
        } else {
            final SegmentsParser parser = new SegmentsParser(context, url, pt);
            parser.cacheControl = cc;
            final SegmentsParser.SegmentList result = (SegmentsParser.SegmentList) parser.load();
            if (result == null) {
                sorted = null;
            } else {
                final v1.u_2 segmentStream = v1.u_2.i0(result.segments);
                final z1.u_2 filtered = new z1.u_2<>(segmentStream.b, SegmentFilter.INSTANCE);
                final SegmentIdMapper mapper = new SegmentIdMapper(entryId);
                final z1.b0_2 mapped = new z1.b0_2<>(new y1.a<>(0, 1, filtered), mapper);
                ArrayList segmentValues = new ArrayList<>();
                while (mapped.hasNext()) {
                    segmentValues.add(mapped.next());
                }
                int segmentCount = segmentValues.size();
                if (segmentCount >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] segmentBuffer = new Object[0];
                try {
                    segmentBuffer = Arrays.copyOf(segmentBuffer, segmentCount);
                } catch (NoSuchMethodError e) {
                    Object[] resized = (Object[]) u1.a.D(segmentBuffer, segmentCount);
                    System.arraycopy(segmentBuffer, 0, resized, 0, Math.min(segmentCount, 0));
                    segmentBuffer = resized;
                }
                Object[] segmentArray = segmentValues.toArray(segmentBuffer);
                sorted = new ContentValues[segmentCount];
                System.arraycopy(segmentArray, 0, sorted, 0, segmentCount);
            }
        }

        // The check sits after the network load and before any write, so a cancel during the load
        // leaves the stored segments untouched.
        if (signal != null) {
            signal.throwIfCanceled();
        }

        // An archive entry that failed to load returns null here. An ongoing entry goes on to the
        // batch below with sorted still null, and that batch always holds the delete of the stored
        // segments.
        if (!onlyHasArchiveId && sorted == null) {
            return null;
        }

        // For an ongoing episode, carry over the start offsets of the stored segments
        if (onlyHasArchiveId && sorted != null && sorted.length > 0) {
            final SegmentColumns startOffset = SegmentColumns.START_OFFSET;
            final String startOffsetName = startOffset.columnName();
            // When replace is false, no stored offsets are carried over. The final segment can
            // still be filled in below.
            if (replace) {
                final SegmentColumns title = SegmentColumns.TITLE;
                final SegmentColumns artist = SegmentColumns.ARTIST;
                final SegmentColumns album = SegmentColumns.ALBUM;
                final v1.u_2 srcColumnStream = v1.u_2.l0(new SegmentColumns[]{title, artist, album, startOffset});
                final w1.i_2 qualifySegment = (w1.i_2<SegmentColumns, String>) SegmentColumns::qualifiedName;
                final z1.a0_2 srcNameIterator = new z1.a0_2<>(srcColumnStream.b, qualifySegment);
                ArrayList srcNames = new ArrayList<>();
                while (srcNameIterator.hasNext()) {
                    srcNames.add(srcNameIterator.next());
                }
                int srcNameCount = srcNames.size();
                if (srcNameCount >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] srcNameBuffer = new Object[0];
                try {
                    srcNameBuffer = Arrays.copyOf(srcNameBuffer, srcNameCount);
                } catch (NoSuchMethodError e) {
                    Object[] resized = (Object[]) u1.a.D(srcNameBuffer, srcNameCount);
                    System.arraycopy(srcNameBuffer, 0, resized, 0, Math.min(srcNameCount, 0));
                    srcNameBuffer = resized;
                }
                Object[] srcNameArray = srcNames.toArray(srcNameBuffer);
                final String[] projection2 = new String[srcNameCount];
                System.arraycopy(srcNameArray, 0, projection2, 0, srcNameCount);
                // Only this entry's stored rows that already have a start offset are read. A row
                // without one cannot give an offset to carry over.
                final String selection = String.format("%s = ? AND %s IS NOT NULL",
                        entryIdColumn.qualifiedName(), startOffset.qualifiedName());
                final String[] args = {String.valueOf(entryId)};
                final String sortOrder = String.format("%s ASC, %s ASC",
                        SegmentColumns.SORT_ORDER.qualifiedName(), startOffset.qualifiedName());

                try (Cursor src = resolver.query(
                        ProviderContract.Segments.CONTENT_URI, projection2, selection, args, sortOrder, signal)) {
                    if (src != null && src.getCount() > 0) {
                        final int titleIndex = src.getColumnIndexOrThrow(title.columnName());
                        final int artistIndex = src.getColumnIndexOrThrow(artist.columnName());
                        final int albumIndex = src.getColumnIndexOrThrow(album.columnName());
                        final int startOffsetIndex = src.getColumnIndexOrThrow(startOffset.columnName());
                        final String titleName = title.columnName();
                        final String artistName = artist.columnName();
                        final String albumName = album.columnName();
                        int n = 0;

                        // Stored rows arrive ordered by sort order, then start offset. The scan
                        // over the new list resumes at the last matched index, so matches never
                        // move backwards through the new list.
                        while (src.moveToNext()) {
                            for (int i = n; i < sorted.length; i++) {
                                final ContentValues candidate = sorted[i];
                                if (Strings.equal(candidate.getAsString(titleName), src.getString(titleIndex))
                                        && Strings.equal(candidate.getAsString(artistName),
                                        src.getString(artistIndex))) {
                                    final String a = src.getString(albumIndex);
                                    // An empty stored album matches any album. A non-empty one
                                    // must equal the new value, while title and artist must always
                                    // be equal.
                                    if (TextUtils.isEmpty(a) || Strings.equal(candidate.getAsString(albumName), a)) {
                                        candidate.put(startOffsetName,
                                                Long.valueOf(src.getLong(startOffsetIndex)));
                                        n = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A last segment without a start offset gets the larger of the duration and the latest known offset
            if (duration != null && sorted[sorted.length - 1].getAsLong(startOffsetName) == null) {
                final v1.u_2 valuesStream = v1.u_2.l0(sorted);
                final LongValueGetter offsetGetter = new LongValueGetter(startOffsetName);
                final x1.c_2 params = valuesStream.c;
                final z1.a0_2 offsets = new z1.a0_2<>(valuesStream.b, offsetGetter);
                final w1.z_2 nonNull = new w1.z_2();
                final z1.u_2 knownOffsets = new z1.u_2<>(offsets, nonNull);
                final w1.e0_2 toLong = (w1.e0_2<Long>) Long::longValue;
                final v1.o_2 offsetStream = new v1.o_2(params, new z1.d0_2<>(knownOffsets, toLong));
                final v1.t_2 latestOffset = offsetStream.F(new v1.p_2(offsetStream));
                // When no segment has a known offset, the comparison is made against jf.b_2.d
                // instead.
                final v1.r_2 latest = !latestOffset.a ? v1.r_2.b : v1.r_2.c(jf.b_2.q(latestOffset.b));
                final Object zero = jf.b_2.d;
                final Object latestValue = latest.a;
                final jf.b_2 d = (jf.b_2) (latestValue != null ? latestValue : zero);
                // The larger value wins, so the final offset is never below the duration passed
                // in.
                sorted[sorted.length - 1].put(startOffsetName,
                        Long.valueOf((duration.compareTo(d) >= 0 ? duration : d).C()));
            }
        }

        // The batch runs in a fixed order: delete every stored segment of the entry, stamp the
        // entry's update date, then insert the new rows. Moving the delete anywhere but first
        // would shift results[0] and the index 2 skip below.
        final v1.u_2[] opStreams = new v1.u_2[3];
        final String deleteSelection = String.format("%s = ?", entryIdColumn.columnName());
        final String[] deleteArgs = {String.valueOf(entryId)};
        final Uri segmentsContentUri = ProviderContract.Segments.CONTENT_URI;
        opStreams[0] = v1.u_2.l0(new ContentProviderOperation[]{
                ContentProviderOperation.newDelete(segmentsContentUri)
                        .withSelection(deleteSelection, deleteArgs).build()});
        // The update date is written even when the new list is empty.
        opStreams[1] = v1.u_2.l0(new ContentProviderOperation[]{ContentProviderOperation.newUpdate(entryUri)
                .withValue(PlaylistEntryColumns.DATE_SEGMENTS_UPDATED.columnName(), jf.c_2.w().G()).build()});
        final v1.u_2 insertValues = v1.u_2.o0(sorted);
        opStreams[2] = new v1.u_2<>(insertValues.c, new z1.a0_2<>(insertValues.b, InsertOperationFactory.INSTANCE));
        final v1.u_2 streams = v1.u_2.l0(opStreams);
        final w1.f0_2 flatten = new w1.f0_2();
        final y1.c_2 allOps = new z1.w_2<>(streams.b, flatten);
        final v1.g_2.g_3 collector = (v1.g_2.g_3) v1.g_2.b();
        final Object container = collector.a.get();
        while (allOps.hasNext()) {
            final Object op = allOps.next();
            collector.b.a(container, op);
        }
        final w1.i_2 finisher = collector.c;
        final List ops = (List) (finisher != null ? finisher.apply(container) : container);

        final ContentProviderResult[] results = resolver.applyBatch("com.example.radio.provider",
                ops instanceof ArrayList ? (ArrayList) ops : new ArrayList<>(ops));

        final ContentProviderResult r = results[0];
        // Results follow batch order: index 0 is the delete, index 1 the entry update, and the
        // rest are inserts. With five segments the batch holds seven operations, and results 2 to
        // 6 give the five new segment URIs.
        final v1.u_2 insertResults = v1.u_2.l0(results).r0(2L);
        final z1.a0_2 resultUris = new z1.a0_2<>(insertResults.b, ResultUriFunction.INSTANCE);
        final w1.z_2 nonNullUri = new w1.z_2();
        final Iterator uriIterator = new z1.u_2<>(resultUris, nonNullUri);
        ArrayList uriList = new ArrayList<>();
        while (uriIterator.hasNext()) {
            uriList.add(uriIterator.next());
        }
        int uriCount = uriList.size();
        if (uriCount >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] uriBuffer = new Object[0];
        try {
            uriBuffer = Arrays.copyOf(uriBuffer, uriCount);
        } catch (NoSuchMethodError e) {
            Object[] resized = (Object[]) u1.a.D(uriBuffer, uriCount);
            System.arraycopy(uriBuffer, 0, resized, 0, Math.min(uriCount, 0));
            uriBuffer = resized;
        }
        Object[] uriArray = uriList.toArray(uriBuffer);
        final Uri[] updatedUris = new Uri[uriCount];
        System.arraycopy(uriArray, 0, updatedUris, 0, uriCount);

        // If notify is false, or the delete removed at least one row, one change is sent for the
        // whole segments table. Only a notified update that deleted nothing notifies each inserted
        // URI.
        if (!notify || r.count > 0) {
            resolver.notifyChange(segmentsContentUri, observer);
        } else {
            // Nothing was deleted: notify each inserted segment URI
            for (Uri uri : updatedUris) {
                resolver.notifyChange(uri, observer);
            }
        }

        // The array may be empty when no segments were parsed. It holds only non-null insert URIs.
        return updatedUris;
    }

    /**
     * Episode id, archive id, source URL, segments URL and publish date are always written. A null
     * linkUri or segmentsUri throws NullPointerException. Null optional values leave their key out
     * of the result instead of storing null.
     */
    public static ContentValues buildEpisodeValues(ArchiveEpisodeLoader.Episode e, String showId, Uri archiveArt,
                                                   jf.b_2 mediaPosition) {
        final ContentValues cv = new ContentValues(14);
        cv.put(PlaylistEntryColumns.EPISODE_ID.columnName(), e.episodeId);
        cv.put(PlaylistEntryColumns.ARCHIVE_ID.columnName(), e.archiveId);
        cv.put(PlaylistEntryColumns.SOURCE_URL.columnName(), e.linkUri.toString());
        cv.put(PlaylistEntryColumns.SEGMENTS_URL.columnName(), e.segmentsUri.toString());
        cv.put(PlaylistEntryColumns.DATE_PUBLISHED.columnName(), e.pubDate.value);
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.INFO_URL.columnName(), Objects.toString(e.infoUri, null));
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.TITLE.columnName(), e.programTitle);
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.SUBTITLE.columnName(), e.djName);
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.DESCRIPTION.columnName(), e.description);
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.SHOW_ID.columnName(), showId);
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.ART_URI.columnName(), Objects.toString(archiveArt, null));
        final String mediaPositionName = PlaylistEntryColumns.MEDIA_POSITION.columnName();
        Long position = null;
        // A null media position leaves the column out.
        if (mediaPosition != null) {
            position = mediaPosition.C();
        }
        if (position != null) {
            cv.put(mediaPositionName, position);
        }
        return cv;
    }

    public static boolean hasBothIds(Integer first, Integer second) {
        return first != null && second != null;
    }

    /**
     * True only when first is non-null and second is null. Two non-null ids give false.
     */
    public static boolean hasOnlyFirstId(Integer first, Integer second) {
        return first != null && second == null;
    }

    /**
     * Loads the segments with the given IDs that are not set breaks and passes their values on.
     * Must be executed from a non-UI thread.
     */
    public static final class SegmentUpdateTask extends ContextTask<Long, Void, List<ContentValues>> {
        /**
         * The bookmark id is selected under an alias so it cannot clash with the segment _id
         * column in the same row.
         */
        public static final String ID_ALIAS = ProviderContract.toAlias(SegmentBookmarkColumns._ID);

        public SegmentUpdateTask(Context context, CancellationSignal signal) {
            super(context, signal);
        }

        @Override
        public List<ContentValues> doInBackground(Long[] ids) {
            // Without a context, nothing is queried.
            Context context = getContext();
            if (context != null) {
                final v1.u_2 idStream = v1.u_2.l0(ids);
                final w1.e0_2 toLong = (w1.e0_2<Long>) Long::longValue;
                // A null element in ids throws NullPointerException when unboxed.
                final long[] values = x1.b_2.b(new z1.d0_2<>(idStream.b, toLong));
                final SegmentColumns _id = SegmentColumns._ID;
                final v1.u_2 columnStream = v1.u_2.l0(new SegmentColumns[]{_id});
                final w1.i_2 qualify = (w1.i_2<SegmentColumns, String>) SegmentColumns::qualifiedName;
                final String[] projection = (String[]) v1.u_2.m(
                        new v1.u_2<>(columnStream.c, new z1.a0_2<>(columnStream.b, qualify)),
                        v1.u_2.l0(new String[]{String.format("%s AS %s",
                                SegmentBookmarkColumns._ID.qualifiedName(), ID_ALIAS)}))
                        .x0(SelectionStringArrayFactory.INSTANCE);
                final z1.x_2 placeholders = new z1.x_2<>(SelectionPlaceholderSupplier.INSTANCE);
                final long placeholderCount = values.length;
                if (placeholderCount < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }
                // One placeholder per id, joined with ", ". COALESCE turns a null set break into
                // 0, so only rows whose set break is exactly 1 are excluded.
                final String selection = String.format("%s IN (%s) AND COALESCE(%s, 0) IS NOT 1", new Object[]{
                        _id.qualifiedName(),
                        TextUtils.join(", ", (placeholderCount == 0L ? v1.u_2.x()
                                : new v1.u_2(null, new z1.z_2<>(placeholders, placeholderCount))).w0()),
                        SegmentColumns.SET_BREAK.qualifiedName()
                });
                final v1.o_2 longStream = v1.o_2.B(values);
                final w1.u_2 toText = String::valueOf;
                final z1.n_2 argIterator = new z1.n_2<>(longStream.b, toText);
                ArrayList argList = new ArrayList<>();
                while (argIterator.hasNext()) {
                    argList.add(argIterator.next());
                }
                int argCount = argList.size();
                if (argCount >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] argBuffer = new Object[0];
                try {
                    argBuffer = Arrays.copyOf(argBuffer, argCount);
                } catch (NoSuchMethodError e) {
                    Object[] resized = (Object[]) u1.a.D(argBuffer, argCount);
                    System.arraycopy(argBuffer, 0, resized, 0, Math.min(argCount, 0));
                    argBuffer = resized;
                }
                Object[] argArray = argList.toArray(argBuffer);
                final String[] args = new String[argCount];
                System.arraycopy(argArray, 0, args, 0, argCount);

                ArrayList<ContentValues> result;
                try (Cursor cursor = context.getContentResolver().query(
                        ProviderContract.Segments.CONTENT_URI, projection, selection, args, null, signal)) {
                    // A null cursor or a cancelled query both end the task with null, and nothing
                    // is passed to deleteRecordIds.
                    if (cursor == null) {
                        return null;
                    }
                    result = CursorUtils.cursorToContentValuesList(cursor, null);
                } catch (OperationCanceledException e) {
                    return null;
                }

                deleteRecordIds(result, 0, 0);
            }

            // doInBackground returns null on every path.
            return null;
        }
    }
}
