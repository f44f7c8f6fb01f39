/*
 * Gathers the app's content-provider write paths. Static helpers build ContentProviderOperation
 * batches from ids, keys or ContentValues, apply each batch in one applyBatch call against the
 * app's provider authority, and then notify observers of the uris that changed. The delete helpers
 * can read the affected rows first, so callers can offer undo, and download and file cleanup runs
 * only after the provider reports deleted playlist rows. Nested ContextTask subclasses wrap these
 * helpers for background work: each checks for a live context and cancellation, calls one helper,
 * turns provider failures into a null result, and passes successful results to deliverResult.
 * updateEpisodeSegments fetches a segments feed over the network and replaces an entry's stored
 * segments in one ordered batch.
 */
package app.archive.segments;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import app.feed2.ArchiveEpisodeLoader;
import app.util.AppHelpers;
import app.util2.CursorUtils;
import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;
import data.provider.EpisodeBookmarkColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;
import data.provider.ShowBookmarkColumns;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import androidx.preference.PreferenceManager;
import task.ContextTask;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.internal.Params;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;
import data.provider.SegmentBookmarkColumns;
import java.util.Collections;
import java.util.Set;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjPeek;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.iterator.PrimitiveIterator;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.text.SpannableStringBuilder;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import com.dalrato.wfmu.activity.MainActivity;
import app.notification.ChannelType;
import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import com.annimon.stream.internal.Compat;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import java.io.File;
import java.lang.reflect.Array;
import java.net.URI;
import android.content.ContentProviderOperation;
import app.feed2.SegmentsParser;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import com.annimon.stream.iterator.IndexedIterator;
import com.annimon.stream.iterator.LsaExtIterator;
import com.annimon.stream.operator.ObjMapIndexed;
import com.annimon.stream.Optional;
import com.annimon.stream.OptionalLong;
import com.annimon.stream.function.UnaryOperator;
import app.feed2.ScheduleLoader;
import data.provider.ProviderContract.PlaylistEntries;
import data.provider.ProviderContract.Playlists;
import data.provider.ProviderContract.ShowBookmarks;
import com.annimon.stream.operator.ObjZip;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Message;
import android.os.Parcelable;
import app.playlist4.PlaylistEntryItem;
import data.provider.ArchivedEpisodeColumns;
import com.annimon.stream.function.IntFunction;
import util.ArrayUtils;

/**
 * Background tasks that insert, update, merge, look up and count episode, show and segment records,
 * with their result holders.
 * <p>
 * Static helpers for batched provider writes with change notification, the new-episodes
 * notification, removing downloads, and provider queries.
 * <p>
 * Performs the fetching and parsing of a playlist, creating/deleting/updating database records
 * for an episode.
 * <p>
 * Background tasks that query, add and remove segment bookmarks.
 * <p>
 * Static helpers that run ContentProvider batches against the app's provider authority and then
 * notify observers of the uris the batch changed.
 */
@SuppressWarnings("ALL")
public final class ProviderBatchOps {
  /**
   * Appends one segment after the last one of playlistEntryId and returns the inserted row's URI.
   * The order lookup and the insert are separate calls. Failures from applyBatch propagate as
   * OperationApplicationException or RemoteException.
   */
  public static Uri insertAtEnd(ContentResolver contentResolver,
                                final long playlistEntryId,
                                Duration startOffset,
                                String title,
                                String artist,
                                String album,
                                Boolean isSetBreak,
                                ContentObserver notifyChangeForComposeOperations,
                                CancellationSignal cancellationSignal)
        throws OperationApplicationException, RemoteException {
    // Query the order of the last item
    final SegmentColumns[] projectionColumns = new SegmentColumns[] {
        SegmentColumns.SORT_ORDER, null };
    // The template array ends in a null slot, which withoutNulls drops, so the projection that
    // reaches the query holds only the sort order column.
    final Stream projectionColumnStream = Stream.of(projectionColumns).withoutNulls();
    // Columns are projected by their qualified names, the same form the selection and sort strings
    // below use.
    final Function<SegmentColumns, String> qualifiedNameMapper = SegmentColumns::qualifiedName;
    final ObjMap projectionIterator = new ObjMap<>(projectionColumnStream.iterator(), qualifiedNameMapper);
    final ArrayList projectionList = new ArrayList<>();
    while (projectionIterator.hasNext()) {
      projectionList.add(projectionIterator.next());
    }
    // The list is turned into an exact-size String array in three steps: size an empty template,
    // let toArray fill it, then copy into a String array.
    final int projectionSize = projectionList.size();
    // 2147483639 is Integer.MAX_VALUE minus 8, the largest list size this code will turn into an
    // array. The same guard repeats before every list-to-array copy below.
    if (projectionSize >= 2147483639L) {
      throw new IllegalArgumentException("Stream size exceeds max array size");
    }
    Object[] projectionTemplate = new Object[0];
    try {
      projectionTemplate = Arrays.copyOf(projectionTemplate, projectionSize);
    } catch (NoSuchMethodError e) {
      final Object[] resized = (Object[]) ArrayUtils.newArray(projectionTemplate, projectionSize);
      // The template starts empty, so Math.min(size, 0) is always 0 and this copy moves nothing.
      // The resized array only serves as the toArray target.
      System.arraycopy(projectionTemplate, 0, resized, 0, Math.min(projectionSize, 0));
      projectionTemplate = resized;
    }
    // The template already has exactly projectionSize slots, so toArray fills it in place and
    // keeps list order.
    final Object[] projectionObjects = projectionList.toArray(projectionTemplate);
    // A separate String array is needed because the query takes String[], and the Object[] that
    // toArray produced cannot be cast to it.
    final String[] projection = new String[projectionSize];
    System.arraycopy(projectionObjects, 0, projection, 0, projectionSize);

    // The entry id is bound as the only selection argument instead of being written into the SQL;
    // for example, entry 42 gives the args {"42"}.
    final String selection = String.format(
        "%s = ?",
        SegmentColumns.PLAYLIST_ENTRY_ID.qualifiedName());
    final String[] selectionArgs = new String[] {
        String.valueOf(playlistEntryId) };

    // The sort string ends in "LIMIT 1", so the cursor holds at most one row: the highest sort
    // order, with ties broken by the highest start offset. This only works if the sort string
    // reaches SQL unchanged.
    final String sortOrder = String.format(
        "%s DESC, %s DESC LIMIT 1",
        SegmentColumns.SORT_ORDER.qualifiedName(),
        SegmentColumns.START_OFFSET.qualifiedName());

    // Assigned inside the try block so the cursor is already closed when the insert runs.
    long lastItemOrder;
    // The caller's signal is passed to the query, so a cancelled signal makes it throw
    // OperationCanceledException and nothing is inserted.
    try (Cursor cursor = contentResolver.query(
        ProviderContract.Segments.CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        sortOrder,
        cancellationSignal)) {
      // A null cursor returns null before anything is inserted, so callers must handle a null URI.
      if (cursor == null) {
        return null;
      }
      // Looked up by the bare column name, while the projection used the qualified name. Throws
      // IllegalArgumentException if the cursor has no such column.
      final int sortOrderIndex = cursor.getColumnIndexOrThrow(SegmentColumns.SORT_ORDER.columnName());
      boolean hasItem = cursor.moveToFirst();
      // New segments go one past the current maximum. A last sort order of 4 gives 5, and an entry
      // with no segments yet starts at 0.
      lastItemOrder = hasItem? cursor.getLong(sortOrderIndex) + 1 : 0; // Add an offset of 1 to be at the end
    }

    // Seven is only an initial capacity hint; at most seven columns are put below.
    final ContentValues values = new ContentValues(7);
    // Insert keys use bare column names, unlike the qualified names in the query above.
    values.put(SegmentColumns.PLAYLIST_ENTRY_ID.columnName(), playlistEntryId);
    values.put(SegmentColumns.SORT_ORDER.columnName(), lastItemOrder);

    // A null startOffset leaves that column out of the insert instead of writing null.
    if (startOffset != null) {
      // The offset is stored in milliseconds; for example, a start offset of 1 min 5 s becomes
      // 65000.
      values.put(SegmentColumns.START_OFFSET.columnName(), startOffset.toMillis());
    }
    // Null title or artist leaves that column out of the insert.
    CursorUtils.putIfNotNull(values, SegmentColumns.TITLE.columnName(), title);
    CursorUtils.putIfNotNull(values, SegmentColumns.ARTIST.columnName(), artist);
    CursorUtils.putIfNotNull(values, SegmentColumns.ALBUM.columnName(), null);
    final String setBreandColName = SegmentColumns.SET_BREAK.columnName();
    // A null isSetBreak leaves the column out, and a non-null one is stored as 1 or 0.
    if (isSetBreak != null) {
      values.put(setBreandColName, isSetBreak? 1 : 0);
    }

    // Exactly one row is inserted per call, so the batch holds a single insert operation.
    final Set<ContentValues> allInsertValues = Collections.singleton(values);
    Objects.requireNonNull(allInsertValues);
    // The single values object is mapped through InsertOperationFactory into an insert operation
    // and then gathered into an ArrayList, the only list type applyBatch accepts.
    final LazyIterator insertValuesIterator = new LazyIterator<>(allInsertValues);
    final ObjMap insertOpsIterator = new ObjMap<>(insertValuesIterator, InsertOperationFactory.INSTANCE);
    final ArrayList insertOps = new ArrayList<>();
    while (insertOpsIterator.hasNext()) {
      insertOps.add(insertOpsIterator.next());
    }
    // Insert the values
    final Stream applyResult = Stream.of(contentResolver.applyBatch(
        "com.dalrato.wfmu.provider",
        new ArrayList<>(insertOps)));

    // The batch just ran against the app's provider authority; if an operation had failed,
    // applyBatch would have thrown and no observer would hear anything. Each result is now turned
    // into a uri by ResultUriExtractor2.
    final ObjMap resultUris = new ObjMap<>(applyResult.iterator(), ResultUriExtractor2.INSTANCE);
    final ObjFilter nonNullUris = new ObjFilter<>(resultUris, Predicate.Util.notNull());
    // ObjPeek hands each non-null uri to ObserverNotifier as it is pulled, so the notification
    // fires inside the collection loop below, before the method returns.
    final ObjPeek insertedItemUris = new ObjPeek<>(
        nonNullUris,
        new ObserverNotifier(contentResolver, notifyChangeForComposeOperations));
    final ArrayList insertedUriList = new ArrayList<>();
    while (insertedItemUris.hasNext()) {
      insertedUriList.add(insertedItemUris.next());
    }
    // The collected uris are copied into a typed Uri array the same way the projection was built.
    final int uriCount = insertedUriList.size();
    if (uriCount >= 2147483639L) {
      throw new IllegalArgumentException("Stream size exceeds max array size");
    }
    Object[] uriTemplate = new Object[0];
    try {
      uriTemplate = Arrays.copyOf(uriTemplate, uriCount);
    } catch (NoSuchMethodError e) {
      final Object[] resized = (Object[]) ArrayUtils.newArray(uriTemplate, uriCount);
      System.arraycopy(uriTemplate, 0, resized, 0, Math.min(uriCount, 0));
      uriTemplate = resized;
    }
    final Object[] uriObjects = insertedUriList.toArray(uriTemplate);
    final Uri[] insertedUris = new Uri[uriCount];
    System.arraycopy(uriObjects, 0, insertedUris, 0, uriCount);
    // The batch holds a single insert, so the first collected URI belongs to the new segment.
    return insertedUris[0];
  }

  /**
   * Deletes episode bookmarks by _id. When includeSegments is set, it first reads the matching
   * rows and returns their values with the deleted count; otherwise the list is empty.
   */
  public static Pair<Integer, List<ContentValues>> deleteEntryIds(
      ContentResolver contentResolver,
      ContentObserver segmentsNotifyChangeForDeleteOperations,
      final CancellationSignal cancellationSignal,
      boolean includeSegments,
      final long... archiveShowItemIds)
      throws OperationApplicationException, RemoteException {
    // No ids means no query and no batch. The result is a count of 0 with an empty list.
    if (archiveShowItemIds.length == 0) {
      return Pair.create(0, Collections.emptyList());
    }
    // Holds the rows captured before deletion. It is an empty list when includeSegments is false
    // or the query returned no cursor.
    final List<ContentValues> segments;
    if (includeSegments) {
      // ObjGenerate calls QuestionMarkStringSupplier for every element and ObjLimit stops after
      // one element per id, so the IN list has exactly as many entries as archiveShowItemIds.
      final ObjGenerate questionMarks = new ObjGenerate<>(QuestionMarkStringSupplier.INSTANCE);
      final long maxSize = archiveShowItemIds.length;
      if (maxSize < 0L) {
        throw new IllegalArgumentException("maxSize cannot be negative");
      }
      final Stream questionMarkStream;
      if (maxSize == 0L) {
        questionMarkStream = Stream.empty();
      } else {
        questionMarkStream = Stream.of(new ObjLimit<>(questionMarks, maxSize));
      }
      // The IN list has one entry per id, and the ids are bound as strings in array order. For
      // example, ids 4 and 9 give the args "4" and "9".
      final String selection = String.format(
          "%s IN (%s)",
          EpisodeBookmarkColumns._ID.qualifiedName(),
          TextUtils.join(", ", questionMarkStream.toArray()));
      // Ids are bound as their decimal text, because selection arguments are strings.
      final LongFunction toStringMapper = String::valueOf;
      final PrimitiveIterator.OfLong idIterator = LongStream.of(archiveShowItemIds).iterator();
      final Iterator argIterator = new LongMapToObj<>(idIterator, toStringMapper);
      final ArrayList argList = new ArrayList<>();
      while (argIterator.hasNext()) {
        argList.add(argIterator.next());
      }
      final int argCount = argList.size();
      if (argCount >= 2147483639L) {
        throw new IllegalArgumentException("Stream size exceeds max array size");
      }
      Object[] argTemplate = new Object[0];
      try {
        argTemplate = Arrays.copyOf(argTemplate, argCount);
      } catch (NoSuchMethodError e) {
        final Object[] resized = (Object[]) ArrayUtils.newArray(argTemplate, argCount);
        System.arraycopy(argTemplate, 0, resized, 0, Math.min(argCount, 0));
        argTemplate = resized;
      }
      final Object[] argObjects = argList.toArray(argTemplate);
      final String[] selectionArgs = new String[argCount];
      System.arraycopy(argObjects, 0, selectionArgs, 0, argCount);
      // The rows are read before the delete batch runs, because once the batch has applied they
      // can no longer be fetched to return alongside the count.
      try (Cursor segmentsCursor =
          contentResolver.query(
              ProviderContract.EpisodeBookmarks.CONTENT_URI,
              null,
              selection,
              selectionArgs,
              null,
              cancellationSignal)) {
        // A null cursor yields an empty segment list, but the delete still goes ahead.
        if (segmentsCursor == null) {
          segments = Collections.emptyList();
        } else {
          // The rows are converted while the cursor is still open; try-with-resources closes it as
          // soon as this block ends.
          segments = CursorUtils.cursorToContentValuesList(segmentsCursor, null);
        }
      }
    } else {
      // Without includeSegments no query is made, so only the delete runs.
      segments = Collections.emptyList();
    }
    final PrimitiveIterator.OfLong entryIds = LongStream.of(archiveShowItemIds).iterator();
    // EntryIdMapper turns each id into one element of the delete batch, in the same order as the
    // ids.
    final Iterator deleteOpsIterator = new LongMapToObj<>(entryIds, EntryIdMapper.INSTANCE);
    // Then, delete the entries themselves
    final Collector toList = Collectors.toList();
    // The toList collector is driven by hand: supplier makes the container, then the accumulator
    // adds each delete operation in turn.
    final Object deleteOpsContainer = ((Collector) toList).supplier().get();
    while (deleteOpsIterator.hasNext()) {
      final Object deleteOp = deleteOpsIterator.next();
      ((Collector) toList).accumulator().accept(deleteOpsContainer, deleteOp);
    }
    // A null finisher means the collected container is already the final collection handed to
    // applyBatch.
    final Function finisher = ((Collector) toList).finisher();
    final Collection deleteOps =
        (Collection) (finisher != null ? finisher.apply(deleteOpsContainer) : deleteOpsContainer);
    // The delete operations are all sent in a single applyBatch call, and the counts are read from
    // its results.
    int numDeleted = 0;
    // A new ArrayList is built because applyBatch only accepts that type. A failing operation
    // throws here, before any count is summed or any observer is told.
    final Iterator segmentDeleteResult = Stream.of(contentResolver.applyBatch(
        "com.dalrato.wfmu.provider",
        new ArrayList<>(deleteOps))).iterator();
    while (segmentDeleteResult.hasNext()) {
      // The returned count is the sum over every operation in the batch. For example, three
      // deletes removing 1, 0 and 2 rows report 3.
      numDeleted += ((ContentProviderResult) segmentDeleteResult.next()).count.intValue();
    }
    // Observers are told only when at least one row was removed. Passing
    // segmentsNotifyChangeForDeleteOperations marks it as the source of the change, so it is
    // skipped unless it delivers self notifications.
    if (numDeleted > 0) {
      contentResolver.notifyChange(
          ProviderContract.EpisodeBookmarks.CONTENT_URI,
          segmentsNotifyChangeForDeleteOperations);
    }
    // first is the summed delete count and second the captured rows; for example, (2, [row for 4,
    // row for 9]).
    return Pair.create(numDeleted, segments);
  }

  /**
   * Same flow as deleteEntryIds, but keyed by show keys. Each key supplies its own selection
   * clause for the snapshot and its own delete operation.
   */
  public static Pair<Integer, List<ContentValues>> deleteEntries(
      ContentResolver contentResolver,
      ContentObserver segmentsNotifyChangeForDeleteOperations,
      final CancellationSignal cancellationSignal,
      boolean includeSegments,
      final ArchiveEpisodeLoader.ArchiveShowKey... archiveShowItemUris)
      throws OperationApplicationException, RemoteException {
    // No keys means no query and no batch. The result is a count of 0 with an empty list.
    if (archiveShowItemUris.length == 0) {
      return Pair.create(0, Collections.emptyList());
    }
    final List<ContentValues> segments;
    if (includeSegments) {
      // One clause is drawn from EpisodeSelectionSupplier for each key, so two keys give two
      // clauses joined by OR.
      final ObjGenerate selections = new ObjGenerate<>(EpisodeSelectionSupplier.INSTANCE);
      final long maxSize = archiveShowItemUris.length;
      if (maxSize < 0L) {
        throw new IllegalArgumentException("maxSize cannot be negative");
      }
      final Stream selectionStream;
      if (maxSize == 0L) {
        selectionStream = Stream.empty();
      } else {
        selectionStream = Stream.of(new ObjLimit<>(selections, maxSize));
      }
      // The clauses come from the keys and are joined with OR. The selection args come from the
      // same keys in the same order, so each clause's placeholders line up with its args.
      // Reordering either side would bind values to the wrong clause.
      final String selection = CursorUtils.joinWithOperator(
          "OR",
          (String[]) selectionStream.toArray(ArgumentArrayFactory3.INSTANCE));
      // A second stream over the same keys produces the arguments, walking them in the same order
      // as the clauses.
      final Stream keyStream = Stream.of(archiveShowItemUris);
      // IdPairMapper turns each key into its argument values, and ValueTupleCaster flattens them
      // into one sequence, key by key.
      final ObjMap idPairs = new ObjMap<>(keyStream.iterator(), IdPairMapper.INSTANCE);
      final Iterator argIterator = new ObjFlatMap<>(idPairs, ValueTupleCaster.INSTANCE);
      final ArrayList argList = new ArrayList<>();
      while (argIterator.hasNext()) {
        argList.add(argIterator.next());
      }
      final int argCount = argList.size();
      if (argCount >= 2147483639L) {
        throw new IllegalArgumentException("Stream size exceeds max array size");
      }
      Object[] argTemplate = new Object[0];
      try {
        argTemplate = Arrays.copyOf(argTemplate, argCount);
      } catch (NoSuchMethodError e) {
        final Object[] resized = (Object[]) ArrayUtils.newArray(argTemplate, argCount);
        System.arraycopy(argTemplate, 0, resized, 0, Math.min(argCount, 0));
        argTemplate = resized;
      }
      final Object[] argObjects = argList.toArray(argTemplate);
      final String[] selectionArgs = new String[argCount];
      System.arraycopy(argObjects, 0, selectionArgs, 0, argCount);
      // The projection is null, so each captured episode bookmark row holds every column.
      try (Cursor segmentsCursor =
          contentResolver.query(
              ProviderContract.EpisodeBookmarks.CONTENT_URI,
              null,
              selection,
              selectionArgs,
              null,
              cancellationSignal)) {
        if (segmentsCursor == null) {
          segments = Collections.emptyList();
        } else {
          segments = CursorUtils.cursorToContentValuesList(segmentsCursor, null);
        }
      }
    } else {
      segments = Collections.emptyList();
    }
    // Each key is mapped by EpisodeDeleteFunction into one delete operation, so the batch has one
    // operation per key.
    final Stream showKeyStream = Stream.of(archiveShowItemUris);
    final Iterator allShowEntryDeleteOps =
        new ObjMap<>(showKeyStream.iterator(), EpisodeDeleteFunction.INSTANCE);
    // Then, delete the entries themselves
    final Collector toList = Collectors.toList();
    final Object deleteOpsContainer = ((Collector) toList).supplier().get();
    while (allShowEntryDeleteOps.hasNext()) {
      final Object deleteOp = allShowEntryDeleteOps.next();
      ((Collector) toList).accumulator().accept(deleteOpsContainer, deleteOp);
    }
    final Function finisher = ((Collector) toList).finisher();
    final Collection deleteOps =
        (Collection) (finisher != null ? finisher.apply(deleteOpsContainer) : deleteOpsContainer);
    int numDeleted = 0;
    // All key deletes run as one batch. A failing operation throws before any count is summed or
    // any observer is told.
    final Iterator segmentDeleteResult = Stream.of(contentResolver.applyBatch(
        "com.dalrato.wfmu.provider",
        new ArrayList<>(deleteOps))).iterator();
    while (segmentDeleteResult.hasNext()) {
      // Each result's count is unboxed and added, so the total covers every key.
      numDeleted += ((ContentProviderResult) segmentDeleteResult.next()).count.intValue();
    }
    if (numDeleted > 0) {
      contentResolver.notifyChange(
          ProviderContract.EpisodeBookmarks.CONTENT_URI,
          segmentsNotifyChangeForDeleteOperations);
    }
    // Returns the summed count with the snapshot, which is an empty list when includeSegments was
    // false.
    return Pair.create(numDeleted, segments);
  }

  /**
   * Same flow as deleteEntryIds, but the snapshot query, the deletes and the change notification
   * all target segment bookmarks keyed on SegmentBookmarkColumns._ID.
   */
  public static Pair<Integer, List<ContentValues>> deleteRecordIds(
      ContentResolver contentResolver,
      ContentObserver segmentsNotifyChangeForDeleteOperations,
      final CancellationSignal cancellationSignal,
      boolean includeSegments,
      final long... archiveShowItemIds)
      throws OperationApplicationException, RemoteException {
    // An empty id array returns (0, empty list) without querying, deleting or notifying.
    if (archiveShowItemIds.length == 0) {
      return Pair.create(0, Collections.emptyList());
    }
    final List<ContentValues> segments;
    if (includeSegments) {
      // QuestionMarkSupplier2 is drawn once per id, giving one IN entry per record id.
      final ObjGenerate questionMarks = new ObjGenerate<>(QuestionMarkSupplier2.INSTANCE);
      final long maxSize = archiveShowItemIds.length;
      if (maxSize < 0L) {
        throw new IllegalArgumentException("maxSize cannot be negative");
      }
      final Stream questionMarkStream;
      if (maxSize == 0L) {
        questionMarkStream = Stream.empty();
      } else {
        questionMarkStream = Stream.of(new ObjLimit<>(questionMarks, maxSize));
      }
      // The IN clause matches the segment bookmark _ID; for example, ids 3 and 8 give two entries
      // bound to "3" and "8".
      final String selection = String.format(
          "%s IN (%s)",
          SegmentBookmarkColumns._ID.qualifiedName(),
          TextUtils.join(", ", questionMarkStream.toArray()));
      final LongFunction toStringMapper = String::valueOf;
      final PrimitiveIterator.OfLong idIterator = LongStream.of(archiveShowItemIds).iterator();
      final Iterator argIterator = new LongMapToObj<>(idIterator, toStringMapper);
      final ArrayList argList = new ArrayList<>();
      while (argIterator.hasNext()) {
        argList.add(argIterator.next());
      }
      final int argCount = argList.size();
      if (argCount >= 2147483639L) {
        throw new IllegalArgumentException("Stream size exceeds max array size");
      }
      Object[] argTemplate = new Object[0];
      try {
        argTemplate = Arrays.copyOf(argTemplate, argCount);
      } catch (NoSuchMethodError e) {
        final Object[] resized = (Object[]) ArrayUtils.newArray(argTemplate, argCount);
        System.arraycopy(argTemplate, 0, resized, 0, Math.min(argCount, 0));
        argTemplate = resized;
      }
      final Object[] argObjects = argList.toArray(argTemplate);
      final String[] selectionArgs = new String[argCount];
      System.arraycopy(argObjects, 0, selectionArgs, 0, argCount);
      // This reads segment bookmarks, matching the table the delete batch and notification use in
      // this method.
      try (Cursor segmentsCursor =
          contentResolver.query(
              ProviderContract.SegmentBookmarks.CONTENT_URI,
              null,
              selection,
              selectionArgs,
              null,
              cancellationSignal)) {
        if (segmentsCursor == null) {
          segments = Collections.emptyList();
        } else {
          segments = CursorUtils.cursorToContentValuesList(segmentsCursor, null);
        }
      }
    } else {
      segments = Collections.emptyList();
    }
    final PrimitiveIterator.OfLong recordIds = LongStream.of(archiveShowItemIds).iterator();
    // DeleteArchiveOperationFactory maps each record id to one delete operation, in id order.
    final Iterator deleteOpsIterator = new LongMapToObj<>(recordIds, DeleteArchiveOperationFactory.INSTANCE);
    // Then, delete the entries themselves
    final Collector toList = Collectors.toList();
    final Object deleteOpsContainer = ((Collector) toList).supplier().get();
    while (deleteOpsIterator.hasNext()) {
      final Object deleteOp = deleteOpsIterator.next();
      ((Collector) toList).accumulator().accept(deleteOpsContainer, deleteOp);
    }
    final Function finisher = ((Collector) toList).finisher();
    final Collection deleteOps =
        (Collection) (finisher != null ? finisher.apply(deleteOpsContainer) : deleteOpsContainer);
    int numDeleted = 0;
    // One applyBatch call covers every record id. If it throws, nothing is counted and nothing is
    // notified.
    final Iterator segmentDeleteResult = Stream.of(contentResolver.applyBatch(
        "com.dalrato.wfmu.provider",
        new ArrayList<>(deleteOps))).iterator();
    while (segmentDeleteResult.hasNext()) {
      // The per-operation counts are summed. An id that matched no row adds 0.
      numDeleted += ((ContentProviderResult) segmentDeleteResult.next()).count.intValue();
    }
    if (numDeleted > 0) {
      contentResolver.notifyChange(
          ProviderContract.SegmentBookmarks.CONTENT_URI,
          segmentsNotifyChangeForDeleteOperations);
    }
    // Returns the summed count and the segment bookmark rows read before the delete, or an empty
    // list when includeSegments was false.
    return Pair.create(numDeleted, segments);
  }

  /**
   * Same flow as deleteEntries, but the snapshot and the notification target segment bookmarks.
   */
  public static Pair<Integer, List<ContentValues>> deleteEntriesFromUri(
      ContentResolver contentResolver,
      ContentObserver segmentsNotifyChangeForDeleteOperations,
      final CancellationSignal cancellationSignal,
      boolean includeSegments,
      final ArchiveEpisodeLoader.ArchiveShowKey... archiveShowItemUris)
      throws OperationApplicationException, RemoteException {
    if (archiveShowItemUris.length == 0) {
      return Pair.create(0, Collections.emptyList());
    }
    // One local URI serves both the snapshot query and the change notification, so the two always
    // name the same table.
    final Uri segmentBookmarksUri = ProviderContract.SegmentBookmarks.CONTENT_URI;
    final List<ContentValues> segments;
    if (includeSegments) {
      // EpisodeSelectionSupplier2 is drawn once per key to build the OR-joined clauses.
      final ObjGenerate selections = new ObjGenerate<>(EpisodeSelectionSupplier2.INSTANCE);
      final long maxSize = archiveShowItemUris.length;
      if (maxSize < 0L) {
        throw new IllegalArgumentException("maxSize cannot be negative");
      }
      final Stream selectionStream;
      if (maxSize == 0L) {
        selectionStream = Stream.empty();
      } else {
        selectionStream = Stream.of(new ObjLimit<>(selections, maxSize));
      }
      // Clauses and args come from the same key array in the same order, so each clause lines up
      // with its own args.
      final String selection = CursorUtils.joinWithOperator(
          "OR",
          (String[]) selectionStream.toArray(StringArrayFactory2.INSTANCE));
      final Stream keyStream = Stream.of(archiveShowItemUris);
      // IntPairToStringMapper gives each key's arguments, and ValueTupleCaster flattens them key
      // by key, in the same order as the clauses.
      final ObjMap itemKeys = new ObjMap<>(keyStream.iterator(), IntPairToStringMapper.INSTANCE);
      final Iterator argIterator = new ObjFlatMap<>(itemKeys, ValueTupleCaster.INSTANCE);
      final ArrayList argList = new ArrayList<>();
      while (argIterator.hasNext()) {
        argList.add(argIterator.next());
      }
      final int argCount = argList.size();
      if (argCount >= 2147483639L) {
        throw new IllegalArgumentException("Stream size exceeds max array size");
      }
      Object[] argTemplate = new Object[0];
      try {
        argTemplate = Arrays.copyOf(argTemplate, argCount);
      } catch (NoSuchMethodError e) {
        final Object[] resized = (Object[]) ArrayUtils.newArray(argTemplate, argCount);
        System.arraycopy(argTemplate, 0, resized, 0, Math.min(argCount, 0));
        argTemplate = resized;
      }
      final Object[] argObjects = argList.toArray(argTemplate);
      final String[] selectionArgs = new String[argCount];
      System.arraycopy(argObjects, 0, selectionArgs, 0, argCount);
      try (Cursor segmentsCursor =
          contentResolver.query(
              segmentBookmarksUri,
              null,
              selection,
              selectionArgs,
              null,
              cancellationSignal)) {
        if (segmentsCursor == null) {
          segments = Collections.emptyList();
        } else {
          segments = CursorUtils.cursorToContentValuesList(segmentsCursor, null);
        }
      }
    } else {
      segments = Collections.emptyList();
    }
    final Stream showKeyStream = Stream.of(archiveShowItemUris);
    // EpisodeDeleteOperationFactory builds one delete per key, so the batch size equals the number
    // of keys.
    final Iterator deleteOpsIterator =
        new ObjMap<>(showKeyStream.iterator(), EpisodeDeleteOperationFactory.INSTANCE);
    // Then, delete the entries themselves
    final Collector toList = Collectors.toList();
    final Object deleteOpsContainer = ((Collector) toList).supplier().get();
    while (deleteOpsIterator.hasNext()) {
      final Object deleteOp = deleteOpsIterator.next();
      ((Collector) toList).accumulator().accept(deleteOpsContainer, deleteOp);
    }
    final Function finisher = ((Collector) toList).finisher();
    final Collection deleteOps =
        (Collection) (finisher != null ? finisher.apply(deleteOpsContainer) : deleteOpsContainer);
    int numDeleted = 0;
    // One batch for all keys. The summed counts below decide whether observers of the segment
    // bookmarks uri hear about the change.
    final Iterator segmentDeleteResult = Stream.of(contentResolver.applyBatch(
        "com.dalrato.wfmu.provider",
        new ArrayList<>(deleteOps))).iterator();
    while (segmentDeleteResult.hasNext()) {
      numDeleted += ((ContentProviderResult) segmentDeleteResult.next()).count.intValue();
    }
    if (numDeleted > 0) {
      contentResolver.notifyChange(
          segmentBookmarksUri,
          segmentsNotifyChangeForDeleteOperations);
    }
    // Returns the summed count with the segment bookmark snapshot.
    return Pair.create(numDeleted, segments);
  }
    //region Methods

    public static Integer ifEqual(Integer left, Integer right)
    {
        // Returns left only when left is set and right is null, and null otherwise. For example,
        // (5, null) gives 5, while (5, 7) and (null, null) give null.
        return hasOnlyFirstId(left, right) ? left : null;
    }

    /**
     * Apply the provider operations as a single batch then notify any modified URI's.
     * @param resolver Resolver.
     * @param observer Content observer to notify.
     * @param operations Operations.
     * @return Results.
     */
    @NonNull public static ContentProviderResult[] applyBatchAndNotify(
            @NonNull final ContentResolver resolver,
            @Nullable final ContentObserver observer,
            @NonNull final Iterable<ContentValues> operations)
            throws
            OperationApplicationException,
            RemoteException
    {
        // Execution
        Objects.requireNonNull(operations);
        // Each ContentValues becomes an insert into episode bookmarks through
        // EpisodeBookmarkInsertOperationFactory, in the order the Iterable yields them.
        final Iterator operationIterator = new ObjMap<>(new LazyIterator<>(operations),
                EpisodeBookmarkInsertOperationFactory.INSTANCE);
        // applyBatch takes an ArrayList, so the lazily mapped operations are fully materialized
        // before the batch runs.
        final ArrayList operationList = new ArrayList<>();
        while(operationIterator.hasNext())
            operationList.add(operationIterator.next());
        // All operations go to one provider authority as one batch. If applyBatch throws, the
        // method exits before any notification is sent.
        final ContentProviderResult[] results = resolver.applyBatch("com.dalrato.wfmu.provider",
                new ArrayList<>(operationList));
        final Stream resultStream = Stream.of(results);
        // Results that map to a null URI are dropped, so notifyChange only sees real URIs.
        final Iterator uris = new ObjFilter<>(
                new ObjMap<>(resultStream.iterator(), ResultUriSelector.INSTANCE),
                Predicate.Util.notNull());
        // Each non-null uri gets its own notifyChange, with the given observer as the source. A
        // batch that inserts three rows sends three notifications.
        while(uris.hasNext())
            resolver.notifyChange((Uri) uris.next(), observer);
        // The full result array is returned, including entries whose uri was null, so its length
        // matches the number of values.
        return results;
    }

    /**
     * Same flow as applyBatchAndNotify, but the operations come from UpdateOperationFactory and
     * URIs from ResultUriExtractor4.
     */
    @NonNull public static ContentProviderResult[] applyBatchAndNotifyMapped(
            @NonNull final ContentResolver resolver,
            @Nullable final ContentObserver observer,
            @NonNull final Iterable<ContentValues> operations)
            throws
            OperationApplicationException,
            RemoteException
    {
        // Execution
        Objects.requireNonNull(operations);
        // UpdateOperationFactory turns each ContentValues into one operation, keeping the
        // Iterable's order.
        final Iterator operationIterator = new ObjMap<>(new LazyIterator<>(operations),
                UpdateOperationFactory.INSTANCE);
        final ArrayList operationList = new ArrayList<>();
        while(operationIterator.hasNext())
            operationList.add(operationIterator.next());
        // One applyBatch call for the whole list. An exception here skips every notification.
        final ContentProviderResult[] results = resolver.applyBatch("com.dalrato.wfmu.provider",
                new ArrayList<>(operationList));
        final Stream resultStream = Stream.of(results);
        // ResultUriExtractor4 takes a uri from each result. Nulls are dropped, so notifyChange
        // receives only real uris.
        final Iterator uris = new ObjFilter<>(
                new ObjMap<>(resultStream.iterator(), ResultUriExtractor4.INSTANCE),
                Predicate.Util.notNull());
        while(uris.hasNext())
            resolver.notifyChange((Uri) uris.next(), observer);
        // Returns every result, including those that produced no uri.
        return results;
    }

    /**
     * Apply the provider operations as a single batch then notify any affected URI's.
     * @param resolver Resolver.
     * @param observer Content observer to notify.
     * @param operations Operations.
     * @return Results.
     */
    @NonNull public static ContentProviderResult[] applyBatchAndNotifyResults(
            @NonNull final ContentResolver resolver,
            @Nullable final ContentObserver observer,
            @NonNull final Iterable<ContentValues> operations)
            throws
            OperationApplicationException,
            RemoteException
    {
        // Execution
        Objects.requireNonNull(operations);
        // Operations are built by InsertOperationFactory2.
        final Iterator operationIterator = new ObjMap<>(new LazyIterator<>(operations),
                InsertOperationFactory2.INSTANCE);
        final ArrayList operationList = new ArrayList<>();
        while(operationIterator.hasNext())
            operationList.add(operationIterator.next());
        // If the batch throws, the exception leaves the method before any notification.
        final ContentProviderResult[] results =
                resolver.applyBatch(
                "com.dalrato.wfmu.provider",
                new ArrayList<>(operationList));
        // Only results accepted by HasUriPredicate are notified, and their uri field is passed as
        // is.
        final Stream resultStream = Stream.of(results)
                .filter(HasUriPredicate.INSTANCE);
        while(resultStream.iterator().hasNext())
            resolver.notifyChange(((ContentProviderResult) resultStream.iterator().next()).uri, observer);
        // Returns every result, including those HasUriPredicate rejected.
        return results;
    }

    /**
     * Apply the content values as a single batch of indexed operations then notify for any returned URI's.
     * @param resolver Resolver.
     * @param observer Observer.
     * @param id1 ID used to build the operations.
     * @param count Count used to build the operations.
     * @param operations Operations.
     * @return URI's.
     */
    @NonNull public static Uri[] applyBatchWithIds(
            @NonNull final ContentResolver resolver,
            @Nullable final ContentObserver observer,
            final long id1,
            final int count,
            @NonNull final ContentValues... operations)
            throws
            OperationApplicationException,
            RemoteException
    {
        // Execution

        // Stream the update operations
        final Stream indexedValues = Stream.of(operations).indexed();
        // Each value is mapped with its index together with count and id1.
        final IndexedValuesMapper mapper = new IndexedValuesMapper(count, id1);
        // indexed pairs each value with its position starting at 0, so IndexedValuesMapper sees
        // (0, first), (1, second) and so on, along with count and id1.
        final Iterator iterator = new ObjMap<>(indexedValues.iterator(), mapper);
        final Collector collector = Collectors.toList();
        // The collector is driven by hand: supplier, then accumulator per operation, then the
        // finisher. A null finisher means the container itself is the result.
        final Object container = ((Collector) collector).supplier().get();
        while(iterator.hasNext())
        {
            final Object operation = iterator.next();
            ((Collector) collector).accumulator().accept(container, operation);
        }
        final Function finisher = ((Collector) collector).finisher();
        // Cast to Collection so it can be copied into the ArrayList that applyBatch requires.
        final Collection operationList = (Collection) (finisher != null ? finisher.apply(container) : container);

        // Run the operation batch
        final Stream resultStream = Stream.of(resolver.applyBatch("com.dalrato.wfmu.provider",
                new ArrayList<>(operationList)));

        // Stream the URIs in the results
        final Iterator uriIterator = new ObjFilter<>(
                new ObjMap<>(resultStream.iterator(), ResultUriMapper.INSTANCE),
                Predicate.Util.notNull());
        // Only non-null result URIs are kept, so the returned array can be shorter than the
        // operations passed in.
        final Uri[] uris = (Uri[]) Stream.of(uriIterator).toArray(UriArrayFactory2.INSTANCE);

        // Notify that the content changed
        for(final Uri uri : uris)
            resolver.notifyChange(uri, observer);
        // Lists only non-null result uris, in batch order. For example, four values with one null
        // uri give three uris.
        return uris;
    }

    /**
     * Apply all operations as a single batch then notifies for any returned URI's.
     * @param resolver Resolver.
     * @param observer Observer.
     * @param operations Operations.
     * @return URI's.
     */
    @NonNull public static Uri[] applyBatchForUris(
            @NonNull final ContentResolver resolver,
            @Nullable final ContentObserver observer,
            @NonNull final Iterable<ContentValues> operations)
            throws
            OperationApplicationException,
            RemoteException
    {
        // Execution
        Objects.requireNonNull(operations);
        // Operations are built by DeleteOperationFactory.
        final Iterator operationIterator = new ObjMap<>(new LazyIterator<>(operations),
                DeleteOperationFactory.INSTANCE);
        // All operations are built first, because applyBatch needs the whole ArrayList up front.
        final ArrayList operationList = new ArrayList<>();
        while(operationIterator.hasNext())
            operationList.add(operationIterator.next());
        // A failure here throws before any uri is mapped, so no notification is sent.
        final Stream resultStream = Stream.of(resolver.applyBatch(
                "com.dalrato.wfmu.provider",
                new ArrayList<>(operationList)));

        // Notify each URI as it is collected
        final Iterator uriIterator = new ObjPeek<>(
                new ObjFilter<>(
                        new ObjMap<>(resultStream.iterator(), ResultUriExtractor3.INSTANCE),
                        Predicate.Util.notNull()),
                new ResolverNotifier(resolver, observer));
        // Pulling each element runs ResolverNotifier on it, so one notification is sent per
        // non-null uri while this loop collects them.
        final ArrayList uriList = new ArrayList<>();
        while(uriIterator.hasNext())
            uriList.add(uriIterator.next());

        // Copy into a typed array
        final int size = uriList.size();
        // 2147483639 is Integer.MAX_VALUE - 8, the largest array size this code allows. Because
        // size is an int, this only triggers at or above that count.
        if(size >= 2147483639L)
            throw new IllegalArgumentException("Stream size exceeds max array size");
        // Arrays.copyOf on an empty array gives an all-null array of length size. The fallback
        // builds the same array through Compat.newArray. Math.min(size, 0) is always 0, so
        // nothing is copied and the result is always empty slots.
        Object[] array = new Object[0];
        try
        {
            array = Arrays.copyOf(array, size);
        }
        catch(NoSuchMethodError e)
        {
            final Object[] copy = (Object[]) Compat.newArrayCompat(array, size);
            System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
            array = copy;
        }
        // The list fills the presized array. The elements are then copied into a typed Uri[], so
        // the result holds exactly the collected URIs in result order.
        final Object[] source = uriList.toArray(array);
        final Uri[] uris = new Uri[size];
        System.arraycopy(source, 0, uris, 0, size);
        // The array holds only the non-null result uris, in batch order.
        return uris;
    }

    /**
     * Show a new-episode notification.
     * @param context Context.
     * @param cancellationSignal Cancellation signal.
     * @param newSubscribedShowUris New favorites.
     */
    public static void showNewEpisodesNotification(
            @NonNull final Context context,
            @Nullable final CancellationSignal cancellationSignal,
            @NonNull final Uri[] newSubscribedShowUris)
    {
        // Execution

        // Ask the content provider which of the show bookmarks have new episodes
        final long[] newSubscribedShowIds = queryNewEpisodeIds(context.getContentResolver(),
                cancellationSignal, true);
        final Uri[] newEpisodeUris;
        // A null cursor leaves newEpisodeUris null. The badge count below then falls back to the
        // number of URIs passed in, rather than the provider's count.
        if(newSubscribedShowIds == null)
            newEpisodeUris = null;
        else
        {
            // Each id becomes a show bookmark item uri through IdToUriMapper. Below, only the
            // number of these uris is read, for the badge.
            final LongStream idStream = LongStream.of(newSubscribedShowIds);
            final Iterator uriIterator = new LongMapToObj<>(idStream.iterator(),
                    IdToUriMapper.INSTANCE);
            final ArrayList uriList = new ArrayList<>();
            while(uriIterator.hasNext())
                uriList.add(uriIterator.next());
            final int size = uriList.size();
            if(size >= 2147483639L)
                throw new IllegalArgumentException("Stream size exceeds max array size");
            Object[] array = new Object[0];
            try
            {
                array = Arrays.copyOf(array, size);
            }
            catch(NoSuchMethodError e)
            {
                final Object[] copy = (Object[]) Compat.newArrayCompat(array, size);
                System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
                array = copy;
            }
            final Object[] source = uriList.toArray(array);
            newEpisodeUris = new Uri[size];
            System.arraycopy(source, 0, newEpisodeUris, 0, size);
        }

        // Build the notification
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                ChannelType.NEW_EPISODES.channelId);
        // Only alert once, so reposting under the same notification ID updates the text without
        // sounding again.
        builder
                .setSmallIcon(R.drawable.ic_ext_mdi_archive_white_24dp)

                .setContentTitle(context.getResources()
                        .getQuantityString(R.plurals.notification_new_episodes_title,
                                newSubscribedShowUris.length, newSubscribedShowUris.length))

                .setPriority(ChannelType.NEW_EPISODES.importance)

                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)

        ;
        // setLocalOnly(false) allows the notification to be bridged to other connected devices.
        builder.setLocalOnly(false);
        // Example: 5 URIs passed in and the provider reports 2 shows with new episodes, so the
        // badge shows 2. If the query returned null, it shows 5.
        builder.setNumber(newEpisodeUris == null ? newSubscribedShowUris.length : newEpisodeUris.length);
        // The post time is shown next to the notification.
        builder.setShowWhen(true);
        // The accent color resource tints the notification's small icon and header.
        builder.setColor(ContextCompat.getColor(context, R.color.accent));

        // Set the body to list the names of the subscriptions with new episodes
        final Stream showUriStream = Stream.of(newSubscribedShowUris);
        // FavoriteShowUriPredicate picks which of the passed uris contribute titles. Uris it
        // rejects add nothing to the body text but still count in the title.
        final Iterator favoriteShowUris = new ObjFilter<>(showUriStream.iterator(),
                FavoriteShowUriPredicate.INSTANCE);
        final ToLongFunction<Uri> uriToId = ContentUris::parseId;
        // parseId reads the trailing number of each uri, for example 12 from a uri ending in /12,
        // for use as a show bookmark _ID.
        final long[] showIds = Operators.toLongArray(new ObjMapToLong<>(favoriteShowUris, uriToId));
        CharSequence contentString;
        // With no matching show IDs, no query runs. The body then falls through to the
        // unknown-title text further down.
        if(showIds.length == 0)
            contentString = null;
        else
        {
            // Fetch the titles of the subscribed show bookmarks

            // Projection
            final ShowBookmarkColumns titleColumn = ShowBookmarkColumns.TITLE;
            // A one-column projection, because only the title is needed for the body.
            final Stream columnStream = Stream.of(new ShowBookmarkColumns[] { titleColumn });
            final Function<ShowBookmarkColumns, String> toQualifiedName = ShowBookmarkColumns::qualifiedName;
            final Iterator projectionIterator = new ObjMap<>(columnStream.iterator(), toQualifiedName);
            final ArrayList projectionList = new ArrayList<>();
            while(projectionIterator.hasNext())
                projectionList.add(projectionIterator.next());
            final int projectionSize = projectionList.size();
            if(projectionSize >= 2147483639L)
                throw new IllegalArgumentException("Stream size exceeds max array size");
            Object[] projectionArray = new Object[0];
            try
            {
                projectionArray = Arrays.copyOf(projectionArray, projectionSize);
            }
            catch(NoSuchMethodError e)
            {
                final Object[] copy = (Object[]) Compat.newArrayCompat(projectionArray, projectionSize);
                System.arraycopy(projectionArray, 0, copy, 0, Math.min(projectionSize, 0));
                projectionArray = copy;
            }
            final Object[] projectionSource = projectionList.toArray(projectionArray);
            final String[] projection = new String[projectionSize];
            System.arraycopy(projectionSource, 0, projection, 0, projectionSize);

            // Selection, one placeholder per ID
            final ObjGenerate placeholders = new ObjGenerate<>(PlaceholderSupplier.INSTANCE);
            // placeholderCount is always positive here because showIds is non-empty, so the
            // empty-stream branch is never taken on this path.
            final long placeholderCount = showIds.length;
            if(placeholderCount < 0L)
                throw new IllegalArgumentException("maxSize cannot be negative");
            // One placeholder per ID, joined by ", ". With 3 IDs the IN list has three
            // placeholders, matched in order by the three arguments built below.
            final String selection = String.format("%s IN (%s)",
                    ShowBookmarkColumns._ID.qualifiedName(),
                    TextUtils.join(", ", (placeholderCount == 0L
                            ? Stream.empty()
                            : Stream.of(new ObjLimit<>(placeholders, placeholderCount)))
                            .toList()));

            // Arguments
            final LongStream idStream = LongStream.of(showIds);
            // Arguments are the IDs as decimal strings, in the same order as the placeholders.
            final LongFunction<String> idToString = String::valueOf;
            // Each id becomes one selection argument; for example, ids {12, 7} give {"12", "7"}.
            final Iterator argIterator = new LongMapToObj<>(idStream.iterator(), idToString);
            final ArrayList argList = new ArrayList<>();
            while(argIterator.hasNext())
                argList.add(argIterator.next());
            final int argSize = argList.size();
            if(argSize >= 2147483639L)
                throw new IllegalArgumentException("Stream size exceeds max array size");
            Object[] argArray = new Object[0];
            try
            {
                argArray = Arrays.copyOf(argArray, argSize);
            }
            catch(NoSuchMethodError e)
            {
                final Object[] copy = (Object[]) Compat.newArrayCompat(argArray, argSize);
                System.arraycopy(argArray, 0, copy, 0, Math.min(argSize, 0));
                argArray = copy;
            }
            final Object[] argSource = argList.toArray(argArray);
            final String[] selectionArgs = new String[argSize];
            System.arraycopy(argSource, 0, selectionArgs, 0, argSize);

            // Sorting
            final String sortOrder = String.format("%s DESC",
                    ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.qualifiedName());

            // The cursor is closed by try-with-resources even if reading titles throws. The query
            // may return null, which yields no body text.
            try(final Cursor cursor = context.getContentResolver().query(
                    ProviderContract.ShowBookmarks.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder,
                    cancellationSignal))
            {
                if(cursor == null)
                    contentString = null;
                else
                {
                    // Throws IllegalArgumentException if the title column is absent from the
                    // cursor.
                    final int columnIndex = cursor.getColumnIndexOrThrow(titleColumn.columnName());
                    // The separator is the localized comma resource followed by one space.
                    final CharSequence commaSequence = TextUtils.concat(
                            context.getText(R.string.delimiter_comma),
                            " ");

                    // Read the non-empty titles
                    final IntStream positions = IntStream.range(0, cursor.getCount());
                    // Used below in negated form, so that only non-empty titles survive.
                    final Predicate<String> isEmpty = TextUtils::isEmpty;
                    // Null and empty titles are dropped so the joined text has no blank entries
                    // between commas. Order follows the sort, most recently published show first.
                    final Iterator titleIterator = new ObjFilter<>(
                            new ObjFilter<>(
                                    new IntMapToObj<>(positions.iterator(),
                                            new CursorStringReader(cursor, columnIndex)),
                                    Predicate.Util.notNull()),
                            Predicate.Util.negate(isEmpty));
                    final ArrayList titleList = new ArrayList<>();
                    while(titleIterator.hasNext())
                        titleList.add(titleIterator.next());
                    final int titleSize = titleList.size();
                    if(titleSize >= 2147483639L)
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    Object[] titleArray = new Object[0];
                    try
                    {
                        titleArray = Arrays.copyOf(titleArray, titleSize);
                    }
                    catch(NoSuchMethodError e)
                    {
                        final Object[] copy = (Object[]) Array.newInstance(
                                titleArray.getClass().getComponentType(), titleSize);
                        System.arraycopy(titleArray, 0, copy, 0, Math.min(titleSize, 0));
                        titleArray = copy;
                    }
                    final Object[] titleSource = titleList.toArray(titleArray);
                    final String[] showsWithNewEpisodes = new String[titleSize];
                    System.arraycopy(titleSource, 0, showsWithNewEpisodes, 0, titleSize);

                    // The remaining titles are joined with the comma separator into one spannable
                    // line, in sort order.
                    final SpannableStringBuilder joinedTitles = AppHelpers.joinWithSeparatorVarargs(commaSequence,
                            showsWithNewEpisodes);
                    // The full stop is appended only to non-empty text. Example: titles A and B
                    // give "A, B." followed by nothing else.
                    if(!TextUtils.isEmpty(joinedTitles))
                        contentString = TextUtils.concat(joinedTitles,
                                context.getText(R.string.delimiter_full_stop));
                    else
                        contentString = joinedTitles;
                }
            }
        }

        // Covers every empty case: no favorite IDs, a null cursor, or all titles empty.
        if(TextUtils.isEmpty(contentString))
            contentString = context.getText(R.string.title_unknown);

        // The same text fills the collapsed line and the expanded BigTextStyle, so a long list of
        // titles can be read in full when expanded.
        builder.setContentText(contentString);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(contentString));

        // Clicking on the notification will launch the archive screen
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM,
                null,
                context,
                MainActivity.class);
        // CLEAR_TOP with NEW_TASK brings an existing MainActivity to the front rather than
        // stacking a new one. The extra tells it which screen to open.
        intent.putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_archive);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the channel ID, and FLAG_UPDATE_CURRENT replaces the extras of any
        // earlier pending intent with that code.
        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(),
                ChannelType.NEW_EPISODES.id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        // Tapping the notification also dismisses it.
        builder.setAutoCancel(true);

        // Display the notification
        NotificationManagerCompat.from(context).notify(ChannelType.NEW_EPISODES.id, builder.build());
    }

    /**
     * Remove all downloads and delete any downloaded files.
     * @param context Context.
     * @param entryValues Entries with downloads.
     */
    public static void removeDownloadsAndFiles(
            @NonNull final Context context,
            @NonNull final Iterable<ContentValues> entryValues)
    {
        // Remove the downloads from the download manager
        final String downloadIdColumn = PlaylistEntryColumns.DOWNLOAD_ID.columnName();
        // entryValues is walked twice, once for download IDs and once for local URIs. It must
        // yield the same entries on both passes, or downloads and files will not match.
        Objects.requireNonNull(entryValues);
        // ContentValuesLongGetter reads the download id of each entry. Entries without one give
        // null and are dropped.
        final Iterator downloadIdIterator = new ObjFilter<>(
                new ObjMap<>(new LazyIterator<>(entryValues), new ContentValuesLongGetter(downloadIdColumn)),
                Predicate.Util.notNull());
        final ToLongFunction<Long> toLong = Long::longValue;
        // The boxed ids are unboxed into the long array that DownloadManager.remove takes.
        final long[] downloadIds = Operators.toLongArray(new ObjMapToLong<>(downloadIdIterator, toLong));
        // Skips the download manager entirely when no entry carries a download ID.
        if(downloadIds.length > 0)
        {
            // DownloadManager.remove cancels each listed download and deletes its downloaded file
            // along with its record.
            final DownloadManager downloadManager = ContextCompat.getSystemService(
                    context.getApplicationContext(), DownloadManager.class);
            // If the download manager is unavailable, the downloads stay registered, but the local
            // files below are still deleted.
            if(downloadManager != null)
                downloadManager.remove(downloadIds);
        }

        // Delete the files
        final String localUriColumn = PlaylistEntryColumns.LOCAL_URI.columnName();
        // ColumnStringMapper reads each entry's local uri. Entries without one are dropped here.
        final Iterator localUris = new ObjFilter<>(
                new ObjMap<>(new LazyIterator<>(entryValues), new ColumnStringMapper(localUriColumn)),
                Predicate.Util.notNull());
        // Text that does not parse as a URI becomes null through ParseUriMapper and is dropped.
        final Iterator uris = new ObjFilter<>(
                new ObjMap<>(localUris, ParseUriMapper.INSTANCE),
                Predicate.Util.notNull());
        // File(URI) accepts only an absolute, hierarchical file URI and throws
        // IllegalArgumentException for anything else. That exception ends the loop, so later files
        // are not deleted.
        final Function<URI, File> toFile = File::new;
        final Iterator files = new ObjFilter<>(
                new ObjMap<>(uris, toFile),
                NonNullFilePredicate.INSTANCE);
        while(files.hasNext())
        {
            // File.delete returns false when the file is missing or cannot be removed.
            final File file = (File) files.next();
            // A file that cannot be deleted now is queued for deletion when the VM exits instead
            // of being left in place.
            if(!file.delete())
                file.deleteOnExit();
        }
    }

    /**
     * Query the show bookmark IDs, most recently published first.
     * @param contentResolver Content resolver.
     * @param cancellationSignal Cancellation signal.
     * @param hasNewEpisodesOnly Filter to only subscriptions with new episodes.
     * @return IDs.
     */
    @Nullable
    public static long[] queryNewEpisodeIds(
            @NonNull final ContentResolver contentResolver,
            @Nullable final CancellationSignal cancellationSignal,
            final boolean hasNewEpisodesOnly)
    {
        // Null only when the query returned no cursor.
        final long[] result;
        // When hasNewEpisodesOnly is false there is no selection, so every show bookmark ID is
        // returned.
        try(android.database.Cursor cursor = contentResolver
                .query(
                        ProviderContract.ShowBookmarks.CONTENT_URI,
                        new String[] { ShowBookmarkColumns._ID.qualifiedName() },
                        (hasNewEpisodesOnly ?
                                String.format("%s = 1 AND %s = 1",
                                        ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.qualifiedName(),
                                        ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.qualifiedName()) : null),
                        null,
                        String.format("%s DESC",
                                ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.qualifiedName()),
                        cancellationSignal))
        {
            if(cursor != null)
            {
                // The array is sized from the row count and filled in cursor order, most recently
                // published first. No rows gives an empty array, and a null cursor returns null.
                result = new long[cursor.getCount()];
                // With no rows, moveToFirst is false and the empty array is returned as is.
                if(cursor.moveToFirst())
                {
                    int index = 0;
                    // The column index is resolved once, before the loop.
                    final int columnIndex =
                            cursor.getColumnIndexOrThrow(ShowBookmarkColumns._ID.columnName());
                    while(true)
                    {
                        // index stays below the row count because moveToNext stops after the last
                        // row.
                        result[index++] = cursor.getLong(columnIndex);
                        if(!cursor.moveToNext())
                            break;
                    }
                }
            }
            else
                result = null;
        }
        // Ids come in cursor order, most recently published first.
        return result;
    }

    /**
     * Execute a query against the playlist provider, sorted by creation date.
     * @param contentResolver Content resolver.
     * @param projectionIn Columns to select.
     * @param selectionIn Selection.
     * @param selectionArgsIn Arguments.
     * @param sortOrderIn Not used; the creation date order is always applied.
     * @param cancellationSignal Cancellation signal.
     * @return Cursor.
     */
    public static android.database.Cursor queryEpisodesByDateCreated(
            @NonNull final ContentResolver contentResolver,
            @Nullable final String[] projectionIn,
            @Nullable final String selectionIn,
            @Nullable final String[] selectionArgsIn,
            @Nullable final String sortOrderIn,
            @Nullable final android.os.CancellationSignal cancellationSignal)
    {
        // sortOrderIn is ignored. The empty stream joined with one clause gives just the
        // date-created clause in ascending order, with no leading separator.
        final String defaultSortOrder = TextUtils.join(", ",
                Stream.concat(
                        Stream.empty(),
                        Stream.of(new String[] { String.format("%s ASC",
                                PlaylistColumns.DATE_CREATED.qualifiedName()) }))
                        .collect(Collectors.toUnmodifiableList()));
        // The caller's projection, selection and arguments pass through unchanged. Only the order
        // is fixed, oldest first.
        return contentResolver.query(
                ProviderContract.Playlists.CONTENT_URI,
                projectionIn,
                selectionIn,
                selectionArgsIn,
                defaultSortOrder,
                cancellationSignal);
    }

    /**
     * Execute a query for the entries of a playlist, sorted by their sort order.
     * @param resolver Content resolver.
     * @param playlistId Playlist ID.
     * @param projection Columns to select.
     * @param selection Not used; only the playlist ID is selected.
     * @param selectionArgs Not used.
     * @param sortOrder Not used.
     * @param cancellationSignal Cancellation signal.
     * @return Cursor.
     */
    public static android.database.Cursor queryPlaylistEntries(
            @NonNull final ContentResolver resolver,
            long playlistId,
            @Nullable final String[] projection,
            @Nullable final String selection,
            @Nullable final String[] selectionArgs,
            @Nullable final String sortOrder,
            @Nullable final android.os.CancellationSignal cancellationSignal)
    {
        // Selection
        final String theSelection = DatabaseUtils.concatenateWhere(
                String.format("%s = ?", PlaylistEntryColumns.PLAYLIST_ID.qualifiedName()), null);

        // Arguments
        final LongStream playlistIdStream = LongStream.of(playlistId);
        // The playlist id becomes its decimal text, for example {"3"} for playlist 3, to fill the
        // single placeholder.
        final LongFunction<String> idToString = String::valueOf;
        // The playlist ID is the argument for the single placeholder in theSelection. The
        // selection, arguments and sort passed in are not used.
        final String[] theSelectionArgs = (String[]) Stream.concat(
                playlistIdStream.mapToObj(idToString),
                Stream.empty())
                .toArray(String[]::new);

        // Sorting
        final String theSortOrder = TextUtils.join(", ",
                Stream.concat(
                        Stream.empty(),
                        Stream.of(new String[] { String.format("%s ASC",
                                PlaylistEntryColumns.SORT_ORDER.qualifiedName()) }))
                        .collect(Collectors.toUnmodifiableList()));

        // Entries are returned in ascending sort order for the one playlist.
        return resolver.query(
                ProviderContract.PlaylistEntries.CONTENT_URI,
                projection,
                theSelection,
                theSelectionArgs,
                theSortOrder,
                cancellationSignal);
    }

    //endregion

    /**
     * Applies a batch for Long or String ids and delivers the resulting count.
     */
    @MainThread
    public static final class CountSnackbarTask<T> extends ContextTask<Object, Void, Integer> {
        /**
         * Zero stands for no message resource. makeCountSnackbar returns null while res still
         * equals it.
         */
        public static final int DEFAULT_RES = 0;

        public CountSnackbarTask(
                @NonNull final Context context,
                @Nullable final CancellationSignal signal,
                @Nullable final ContentObserver observer) {
            super(context, signal, null);
        }

        /**
         * Builds a long snackbar announcing how many items were cleared, or returns null if the id
         * type has no message.
         */
        @Nullable
        public static Snackbar makeCountSnackbar(@NonNull final Context context,
                                                 @NonNull final View parent,
                                                 final int count,
                                                 @NonNull final Class<? extends Object> type) {
            int res = DEFAULT_RES;
            // Only Long and String ids have a message. Any other type gets no snackbar, and the
            // method returns null.
            if (Long.class.isAssignableFrom(type)
                    || String.class.isAssignableFrom(type))
                res = R.plurals.snackbar_navigation_history_episodes_cleared;
            if (DEFAULT_RES == res) return null;
            @NonNull final Resources resources = context.getResources();
            // count is both the quantity that selects the plural form and the value that fills it.
            // In English, 3 selects the "other" form and prints 3.
            return Snackbar.make(parent,
                    resources.getQuantityString(res, count,
                            count), Snackbar.LENGTH_LONG);
        }

        @Override
        @WorkerThread
        @SafeVarargs
        @Nullable
        public final Integer doInBackground(@NonNull final Object... ids) {
            // An empty array returns null and delivers no result.
            if (0 == ids.length) return null;
            @Nullable final Context context = getContext();
            // A lost context or a cancelled task ends the run before any provider call.
            if (null == context || isCanceled())
                return null;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            int results;
            // The first id's class picks the path for the whole array. A type other than Long or
            // String throws IllegalArgumentException, which the catch below does not handle.
            final Class<?> type = ids[0].getClass();
            Stream stream = Stream.of(ids);
            try {
                if (Long.class.isAssignableFrom(type)) {
                    // select keeps only elements of the chosen class, so in an array that starts
                    // with a Long, any String ids are left out of the batch.
                    results = applyBatchCount(resolver, observer, stream.select(Long.class).toArray());
                } else {
                    if (!String.class.isAssignableFrom(type)) {
                        throw new IllegalArgumentException();
                    }
                    // SelectionColumnArrayFactory supplies the typed array for the String ids.
                    results = applyBatchCount(resolver, observer, stream.select(String.class)
                            .toArray(SelectionColumnArrayFactory.INSTANCE));
                }
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException ignored) {
                // Provider failures return null without delivering a result.
                return null;
            }
            // The count goes to deliverResult with a null first argument and DEFAULT_RES as the
            // third.
            deliverResult(null, results, DEFAULT_RES);
            return Integer.valueOf(results);
        }
    }

    /**
     * Updates records for Long ids and removes records for String ids in one task, returning both
     * batches merged.
     */
    @MainThread
    public static final class ArchiveSegmentMergeTask
            extends ContextTask<Object, Void, ArchiveSegmentMergeTask.MergedResult> {
        /**
         * Passed as both extra arguments of deliverResult.
         */
        public static final int DEFAULT_ID = 0;
        /**
         * Passed to both the update step and the removal step.
         */
        public boolean notifyEnabled = true;

        public ArchiveSegmentMergeTask(
                @NonNull final Context context,
                @Nullable final ContentObserver observer,
                @Nullable final CancellationSignal signal) {
            super(context, signal, observer);
        }

        @Override
        @WorkerThread
        @Nullable
        public MergedResult doInBackground(@NonNull final Object... ids) {
            @Nullable final Context context = getContext();
            if (null == context
                    || isCanceled()) return null;
            // Long arguments are download ids to update and String arguments are archive ids to
            // remove. One call can carry both kinds.
            Stream longIds = Stream.of(ids).select(Long.class);
            ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
            // Either array may be empty. The helpers then return an empty list and an empty result
            // array without running a batch.
            long[] downloadIds = Operators.toLongArray(new ObjMapToLong<>(longIds.iterator(), toLong));
            @Nullable final String[] archiveIds = (String[]) Stream.of(ids)
                    .select(String.class)
                    .toArray(StringArrayFactory.INSTANCE);
            @NonNull final ContentResolver resolver = context.getContentResolver();
            @Nullable final CancellationSignal signal = cancellationSignal;
            @NonNull final MergedResult mr;
            try {
                @Nullable final ContentObserver contentObserver = observer;
                // Updates are applied before removals, and the merged arrays keep that order:
                // update entries first, then removal entries.
                @NonNull final Pair<List<ContentValues>, ContentProviderResult[]> updates =
                        queryAndApplyBatchByIds(resolver, contentObserver, signal, notifyEnabled,
                                downloadIds);
                @NonNull final Pair<List<ContentValues>, ContentProviderResult[]> removals =
                        queryAndDeleteByStringIds(resolver, contentObserver, signal, notifyEnabled,
                                archiveIds);
                // The two row lists are flattened into one array, update rows first. For example,
                // two rows from the first step and one from the second give three values.
                @NonNull final ContentValues[] values = (ContentValues[]) Stream
                        .of(new List[]{updates.first, removals.first})
                        .flatMap(Stream::of)
                        .toArray(ContentValuesArrayFactory.INSTANCE);
                // Provider results are merged the same way, so both arrays keep the two steps'
                // order.
                @NonNull final ContentProviderResult[] providerResults = (ContentProviderResult[]) Stream
                        .of(new ContentProviderResult[][]{updates.second, removals.second})
                        .flatMap(Stream::of)
                        .toArray(ResultArrayFactory.INSTANCE);
                mr = new MergedResult(values, providerResults);
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException
                    | OperationCanceledException ignored) {
                // Any provider failure or cancellation in either step returns null and delivers
                // nothing.
                return null;
            }
            deliverResult(mr,
                    DEFAULT_ID, DEFAULT_ID);
            return mr;
        }

        /**
         * Holds the values and provider results of both batches, with update entries ahead of
         * removal entries.
         */
        public static final class MergedResult {
            /**
             * Rows read before the deletes. Each step adds rows only when notifyEnabled was true,
             * because that flag is passed to it as returnRows.
             */
            public final ContentValues[] values;
            /**
             * Provider results of both steps, update results first.
             */
            public final ContentProviderResult[] providerResults;

            public MergedResult(ContentValues[] values, ContentProviderResult[] providerResults) {
                this.values = values;
                this.providerResults = providerResults;
            }
        }
    }

    /**
     * Applies a list of episode bookmark values in one batch and delivers the provider results.
     */
    @MainThread
    public static final class ArchiveEpisodeValuesTask extends ContextTask<ContentValues, Void, ContentProviderResult[]> {
        /**
         * Passed as both extra arguments of deliverResult.
         */
        public static final int DEFAULT_FLAGS = 0;

        public ArchiveEpisodeValuesTask(@NonNull final Context context,
                                        @Nullable final ContentObserver observer,
                                        @Nullable final CancellationSignal signal) {
            super(context, signal, observer);
        }

        @NonNull
        public static ContentValues buildEpisodeValues(int archiveId, int episodeId,
                                                       @NonNull Uri linkUri, Instant pubDate,
                                                       @NonNull Instant bookmarkDate,
                                                       @Nullable String programTitle, @Nullable String djNames,
                                                       @Nullable String description,
                                                       @Nullable Uri infoUri, @Nullable Uri segmentsUri,
                                                       @Nullable String showId,
                                                       @Nullable Uri artUri) {
            // Room for the twelve columns this method can put.
            final ContentValues values = new ContentValues(12);
            values.put(EpisodeBookmarkColumns.ARCHIVE_ID.columnName(), Integer.valueOf(archiveId));
            values.put(EpisodeBookmarkColumns.EPISODE_ID.columnName(), Integer.valueOf(episodeId));
            // linkUri is required; a null one throws on toString.
            values.put(EpisodeBookmarkColumns.LINK_URI.columnName(), linkUri.toString());
            // Dates are stored in whole epoch seconds, so fractions are dropped; a pubDate 10.9 s
            // after the epoch is stored as 10. A null pubDate throws NullPointerException.
            values.put(EpisodeBookmarkColumns.DATE_PUBLISHED.columnName(), Long
                    .valueOf(pubDate.getEpochSecond()));
            values.put(EpisodeBookmarkColumns.DATE_ADDED.columnName(), Long
                    .valueOf(bookmarkDate.getEpochSecond()));
            // These four are put even when null, so a null here is stored as null.
            values.put(EpisodeBookmarkColumns.SHOW_ID.columnName(), showId);
            values.put(EpisodeBookmarkColumns.PROGRAM_TITLE.columnName(), programTitle);
            values.put(EpisodeBookmarkColumns.DJ_NAMES.columnName(), djNames);
            values.put(EpisodeBookmarkColumns.DESCRIPTION.columnName(), description);
            // A null optional URI leaves its key out of the values instead of putting null, so
            // that column is not written.
            if (null != infoUri)
                values.put(EpisodeBookmarkColumns.INFO_URI.columnName(), infoUri.toString());
            if (null != segmentsUri)
                values.put(EpisodeBookmarkColumns.SEGMENTS_URI.columnName(), segmentsUri.toString());
            if (null != artUri)
                values.put(EpisodeBookmarkColumns.ART_URI.columnName(), artUri.toString());
            return values;
        }

        @NonNull
        public static ContentValues episodeValuesFor(@NonNull final ArchiveEpisodeLoader.Episode e,
                                                     @NonNull final Instant bookmarkDate,
                                                     @Nullable final String showId,
                                                     @Nullable final Uri artUri) {
            // The episode's djName goes into the DJ_NAMES column.
            return buildEpisodeValues(e.archiveId, e.episodeId,
                    e.linkUri, e.pubDate, bookmarkDate,
                    e.programTitle, e.djName,
                    e.description, e.infoUri, e.segmentsUri, showId, artUri);
        }

        @Override
        @WorkerThread
        @Nullable
        public ContentProviderResult[] doInBackground(@NonNull final ContentValues... initialValues) {
            @Nullable final Context context = getContext();
            // Cancellation is read straight from the signal here. A null signal never cancels.
            if (null == context
                    || (null != cancellationSignal && cancellationSignal.isCanceled()))
                return null;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            @Nullable final ContentProviderResult[] results;
            try {
                // Each value becomes an episode bookmark insert, and every new row uri is sent to
                // the observer.
                results = applyBatchAndNotify(resolver, observer, Arrays.asList(initialValues));
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException ignored) {
                // Provider failures return null and skip deliverResult.
                return null;
            }
            deliverResult(results, DEFAULT_FLAGS, DEFAULT_FLAGS);
            return results;
        }
    }

    /**
     * Applies show bookmark updates through applyEpisodeUpdates. When notifyNewEpisodes is on, it
     * also posts the new-episodes notification for the shows that were newly flagged.
     */
    @MainThread
    public static final class EpisodesNotifyTask
            extends ContextTask<ContentValues, Void, EpisodesNotifyTask.NotifyResult> {

        /**
         * Defaults to false. It is set by loadNotificationPref or directly before the task runs.
         */
        public boolean notifyNewEpisodes = false;

        public EpisodesNotifyTask(@NonNull final Context context,
                                  @Nullable final ContentObserver observer,
                                  @Nullable final CancellationSignal signal) {
            super(context, signal, null);
        }

        public EpisodesNotifyTask loadNotificationPref() {
            @Nullable final Context context = getContext();
            // Without a context, or with the preference unset, notifications stay off.
            notifyNewEpisodes = (null != context)
                    ? PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.preference_notifications_new_episodes_enable_key), false)
                    : false;
            // Returns this so the call can be chained after the constructor.
            return this;
        }

        @Override
        @WorkerThread
        @Nullable
        public NotifyResult doInBackground(@NonNull final ContentValues... initialValues) {
            @Nullable final Context context = getContext();
            if (null == context
                    || isCanceled())
                return null;

            @Nullable final BatchResult result;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            @Nullable final CancellationSignal signal = cancellationSignal;
            try {
                // A cancelled signal surfaces as OperationCanceledException from the lookups
                // inside applyEpisodeUpdates, and is turned into a null result.
                result = applyEpisodeUpdates(resolver, observer, signal, initialValues);
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException
                    | OperationCanceledException ignored) {
                return null;
            }
            @Nullable
            final Uri[] uris = (null != result && notifyNewEpisodes) ? result.uris : null;
            // The notification is shown only when the preference is on and the batch produced at
            // least one URI.
            if (null != uris && uris.length > 0)
                showNewEpisodesNotification(context, signal, uris);
            @Nullable
            final NotifyResult batch = (null != result)
                    ? new NotifyResult(result.results, result.uris, initialValues)
                    : null;
            // The result keeps the caller's values array as given, together with the provider
            // results.
            deliverResult(batch);
            return batch;
        }

        /**
         * Pairs the value-update results with the values the task was started with.
         */
        public static final class NotifyResult {
            public final ContentProviderResult[] results;
            public final ContentValues[] values;

            public NotifyResult(
                    final ContentProviderResult[] results,
                    final Uri[] uris,
                    final ContentValues[] values) {
                this.results = results;
                this.values = values;
            }
        }
    }

    /**
     * Deletes downloads by id and delivers how many were removed.
     */
    public static final class CountTask extends ContextTask<Long, Void, Integer> {
        public CountTask(@NonNull final Context context, @Nullable final CancellationSignal signal,
                         @Nullable final ContentObserver observer) {
            super(context, signal, observer);
        }

        @Override
        @WorkerThread
        @Nullable
        public Integer doInBackground(@NonNull final Long... ids) {
            Stream idStream = Stream.of(ids);
            ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
            // Duplicates are removed first, so {3, 3, 8} becomes {3, 8}. A null element throws
            // NullPointerException while unboxing, before the context is checked.
            final long[] _ids = idStream.mapToLong(toLong).distinct().toArray();

            @Nullable final Context context = getContext();
            if (null == context) return null;
            @Nullable final Integer results;
            int res = 0;
            try {
                // Null selection and arguments are passed, so only the ids decide which playlist
                // entries are deleted.
                res = deleteDownloadsByIds(context, observer, cancellationSignal, null, null, _ids);
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException
                    | OperationCanceledException ignored) {
            }
            // Every caught failure leaves res at 0, so a failed delete is reported the same way as
            // deleting nothing.
            results = Integer.valueOf(res);
            // The count, 0 on any failure, is always delivered whenever a context exists.
            deliverResult(res);
            return results;
        }
    }

    /**
     * Holds column names for subclasses to use when loading rows by id.
     */
    public static class ArgsTask extends ContextTask<Long, Void, ArrayList<ContentValues>> {
        public static final int DEFAULT_FLAGS = 0;
        public final String[] names;

        public ArgsTask(@NonNull final Context context, @Nullable final CancellationSignal signal, final String[] names) {
            super(context, signal);
            this.names = names;
        }

        @Nullable
        @Override
        @WorkerThread
        protected ArrayList<ContentValues> doInBackground(@NonNull final Long... params) {
            // Subclasses must override this; calling it here throws AbstractMethodError.
            throw new AbstractMethodError();
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public static class CursorQueryTask extends ContextTask<Long, Void, ArrayList<ContentValues>> {
        /**
         * Passed as both extra arguments of deliverResult.
         */
        public static final int DEFAULT_LIMIT = 0;
        /**
         * A null projection returns all columns, and a null sortOrder leaves the provider's
         * default order.
         */
        public String[] projection;
        /**
         * The column the ids are matched against; it defaults to the segment _ID.
         */
        public SegmentColumns idColumn = SegmentColumns._ID;
        public String sortOrder;

        public CursorQueryTask(@NonNull final Context context, @Nullable final CancellationSignal signal) {
            super(context, signal);
        }

        @Override
        @WorkerThread
        @Nullable
        public ArrayList<ContentValues> doInBackground(@NonNull final Long... ids) {
            @Nullable final Context context = getContext();
            if (null == context) return null;

            // Null ids are dropped before unboxing, so {null, 4} is treated as {4}, and an
            // all-null array as no ids at all.
            Stream idStream = Stream.of(ids).withoutNulls();
            ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
            final long[] idArray = Operators.toLongArray(new ObjMapToLong<>(idStream.iterator(), toLong));

            // One "?" placeholder per id.
            @Nullable final String selection;
            // With no ids the selection stays null, so the query is not filtered by id at all.
            if (0 == idArray.length) {
                selection = null;
            } else {
                QuestionMarkSupplier placeholder = QuestionMarkSupplier.INSTANCE;
                ObjGenerate placeholders = new ObjGenerate<>(placeholder);
                long count = idArray.length;
                if (count < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }
                // For ids {4, 9} this builds "<qualified id column> IN (?, ?)" with selectionArgs
                // {"4", "9"}. The ids travel as bound arguments and never as SQL text.
                selection = String.format("%s IN (%s)",
                        idColumn.qualifiedName(),
                        TextUtils.join(", ",
                                (count == 0L ? Stream.empty() : Stream.of(new ObjLimit<>(placeholders, count)))
                                        .toArray()));
            }

            @Nullable final String[] selectionArgs;
            // The args are null exactly when the selection is null, so placeholders and args
            // always agree.
            if (0 == idArray.length) {
                selectionArgs = null;
            } else {
                LongStream longStream = LongStream.of(idArray);
                LongFunction asString = String::valueOf;
                LongMapToObj stringIterator = new LongMapToObj<>(longStream.iterator(), asString);
                ArrayList<Object> collected = new ArrayList<>();
                while (stringIterator.hasNext()) {
                    collected.add(stringIterator.next());
                }
                int size = collected.size();
                // 2147483639 is Integer.MAX_VALUE - 8, the largest size this guard accepts before
                // the strings are copied into an array.
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] template = new Object[0];
                try {
                    template = Arrays.copyOf(template, size);
                } catch (NoSuchMethodError error) {
                    Object[] fallback = (Object[]) ArrayUtils.newArray(template, size);
                    System.arraycopy(template, 0, fallback, 0, Math.min(size, 0));
                    template = fallback;
                }
                Object[] copied = collected.toArray(template);
                selectionArgs = new String[size];
                System.arraycopy(copied, 0, selectionArgs, 0, size);
            }

            @NonNull final ContentResolver resolver = context.getContentResolver();
            @Nullable ArrayList<ContentValues> values;
            // The cursor is closed when this block ends, so its rows are copied into ContentValues
            // inside it. A null cursor or a cancelled query returns null and delivers no result.
            try (@Nullable Cursor cursor = resolver.query(ProviderContract.Segments.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder, cancellationSignal)) {
                if (null == cursor) return null;
                // Rows are converted while the cursor is still open.
                values = CursorUtils.cursorToContentValuesList(cursor, null);
            } catch (final OperationCanceledException ignored) {
                return null;
            }

            // The rows go to deliverResult with both extra arguments 0 and are also returned.
            deliverResult(values, DEFAULT_LIMIT, DEFAULT_LIMIT);
            return values;
        }
    }

    /**
     * Loads ids of new episodes; includeAll is passed through to the query.
     */
    public static class IdsFetchTask extends ContextTask<Void, Void, long[]> {
        /**
         * Passed as hasNewEpisodesOnly. True returns only subscribed shows flagged with new
         * episodes, and false returns every show bookmark id. It defaults to false.
         */
        public boolean includeAll;

        public IdsFetchTask(@NonNull final Context context, @Nullable final CancellationSignal signal) {
            super(context, signal);
        }

        @Override
        @WorkerThread
        @Nullable
        public long[] doInBackground(@Nullable final Void... ignored) {
            @Nullable final Context context = getContext();
            if (null == context) return null;
            @Nullable long[] results;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            try {
                results = queryNewEpisodeIds(resolver, cancellationSignal, includeAll);
            } catch (final OperationCanceledException canceled) {
                // Cancellation returns null and delivers nothing.
                return null;
            }
            // The id array, which is null when the query gave no cursor, goes to deliverResult and
            // is returned.
            deliverResult(results);
            return results;
        }
    }

    /**
     * Applies show bookmark values. When archivedEnabled is set, it first refreshes archived
     * episodes for each show.
     */
    @MainThread
    public static final class ShowValuesTask
            extends ContextTask<ContentValues, Void, ContentProviderResult[]> {
        /**
         * Passed as both extra arguments of deliverResult.
         */
        public static final int DEFAULT_COUNT = 0;
        /**
         * When true, every accepted show is refreshed from the network before its values are
         * written. When false, the values are applied as given.
         */
        public boolean archivedEnabled = true;

        public ShowValuesTask(@NonNull final Context context,
                              @Nullable final ContentObserver observer,
                              @Nullable final CancellationSignal signal) {
            super(context, signal, observer);
        }

        @NonNull
        public static ContentValues buildShowValues(@NonNull Context context, @Nullable String showId,
                                                    @Nullable String title, @Nullable String sortTitle,
                                                    @Nullable String[] djNames,
                                                    @Nullable String description,
                                                    @Nullable Uri artUri, @Nullable Instant lastEpisodeDate,
                                                    final boolean subscribed) {
            @Nullable String djLine = null;
            // Without djNames, the DJ_NAMES column is stored as null. Otherwise the names kept by
            // DjNameFilter are joined into one line.
            if (null != djNames) {
                Stream namesStream = Stream.of(djNames);
                NonEmptyStringPredicate filter = NonEmptyStringPredicate.INSTANCE;
                // Names rejected by NonEmptyStringPredicate are left out of the joined line.
                Iterator iterator = new ObjFilter<>(namesStream.iterator(), filter);
                Collector collector = Collectors.toUnmodifiableList();
                Object container = ((Collector) collector).supplier().get();
                while (iterator.hasNext()) {
                    Object name = iterator.next();
                    ((Collector) collector).accumulator().accept(container, name);
                }
                Function finisher = ((Collector) collector).finisher();
                // The collected names are joined into one localized line, which is stored as plain
                // text.
                djLine = AppHelpers.formatListWithConjunction(context,
                        (Collection) (finisher != null ? finisher.apply(container) : container)).toString();
            }

            final ContentValues values = new ContentValues(8);
            // Every column except ART_URI and the date is put even when null, so the operation
            // writes explicit nulls for missing fields.
            values.put(ShowBookmarkColumns.SHOW_ID.columnName(), showId);
            values.put(ShowBookmarkColumns.TITLE.columnName(), title);
            values.put(ShowBookmarkColumns.SORT_TITLE.columnName(), sortTitle);
            values.put(ShowBookmarkColumns.DJ_NAMES.columnName(), djLine);
            values.put(ShowBookmarkColumns.DESCRIPTION.columnName(), description);
            // Unlike the episode values, a null art URI is stored here as an explicit null.
            values.put(ShowBookmarkColumns.ART_URI.columnName(), Objects.toString(artUri, null));
            // A missing last-episode date is stored as null.
            values.put(ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED
                    .columnName(), lastEpisodeDate != null ? lastEpisodeDate
                    .getEpochSecond() : null);
            // The subscribed flag is stored as a boolean value.
            values.put(ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName(), subscribed);
            return values;
        }

        @Override
        @WorkerThread
        @Nullable
        public ContentProviderResult[] doInBackground(@NonNull final ContentValues... initialValues) {
            @Nullable final Context context = getContext();
            if (null == context
                    || isCanceled()) return null;
            // Starts as the caller's array and is replaced by copies only on the refresh path.
            @NonNull ContentValues[] updateValues = initialValues;
            // When archivedEnabled is false, the caller's values are applied unchanged.
            if (archivedEnabled) {
                @NonNull final String colName = ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName();
                @NonNull final String idName = ShowBookmarkColumns.SHOW_ID.columnName();
                // The stale limit comes from the integer resource
                // max_stale_response_archived_episodes_show and is handed to every per-show
                // insert.
                @NonNull final Duration staleDur = Duration.ofMillis(
                        context.getResources().getInteger(R.integer.max_stale_response_archived_episodes_show));

                // The batch below is applied to copies of the given values.
                Stream initialStream = Stream.of(initialValues);
                // Copies are made with the ContentValues copy constructor, so changes made while
                // inserting episodes do not reach the caller's array.
                Function copier = (Function<ContentValues, ContentValues>) ContentValues::new;
                ObjMap copyIterator = new ObjMap<>(initialStream.iterator(), copier);
                ArrayList<Object> copies = new ArrayList<>();
                while (copyIterator.hasNext()) {
                    copies.add(copyIterator.next());
                }
                int size = copies.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] template = new Object[0];
                try {
                    template = Arrays.copyOf(template, size);
                } catch (NoSuchMethodError error) {
                    Object[] fallback = (Object[]) ArrayUtils.newArray(template, size);
                    System.arraycopy(template, 0, fallback, 0, Math.min(size, 0));
                    template = fallback;
                }
                Object[] copied = copies.toArray(template);
                updateValues = new ContentValues[size];
                System.arraycopy(copied, 0, updateValues, 0, size);

                // This per-show pass runs before the batch, so anything it writes into the copies
                // is part of what gets applied. A cancellation here returns null and applies
                // nothing.
                try {
                    Stream updateStream = Stream.of(updateValues);
                    // ColumnFilter is built on the LAST_EPISODE_DATE_PUBLISHED column name and
                    // decides which copies go through the refresh.
                    ColumnFilter columnFilter = new ColumnFilter(colName);
                    ObjFilter filtered = new ObjFilter<>(updateStream.iterator(), columnFilter);
                    // The inserter gets this task, the SHOW_ID column name and the stale limit. It
                    // calls throwIfCanceled after each load, which ends up in the catch below.
                    EpisodeInserter inserter = new EpisodeInserter(this, idName, context, staleDur);
                    while (filtered.hasNext()) {
                        inserter.accept(filtered.next());
                    }
                } catch (final OperationCanceledException ignored) {
                    return null;
                }
            }
            @Nullable final ContentProviderResult[] results;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            try {
                // applyBatchAndNotifyResults builds the operations with InsertOperationFactory2
                // and notifies every result that has a uri.
                results = applyBatchAndNotifyResults(resolver, observer, Arrays.asList(updateValues));
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException ignored) {
                return null;
            }
            // Results are delivered with both extra arguments 0.
            deliverResult(results, DEFAULT_COUNT, DEFAULT_COUNT);
            return results;
        }
    }

    /**
     * Results of an episode batch, together with the URIs that EpisodesNotifyTask uses for the
     * new-episode notification.
     */
    public static final class BatchResult {
        /**
         * Results of the value updates only. The flag update results have been skipped.
         */
        public final ContentProviderResult[] results;
        /**
         * Distinct uris from the flag updates, that is, the shows newly marked as having new
         * episodes.
         */
        public final Uri[] uris;

        public BatchResult(final ContentProviderResult[] results, final Uri[] uris) {
            this.results = results;
            this.uris = uris;
        }
    }

    /**
     * Inserts the given values as one batch and delivers the provider results. It returns null on
     * failure or when already canceled.
     */
    @MainThread
    public static final class BatchTask extends ContextTask<ContentValues, Void, ContentProviderResult[]> {
        public BatchTask(@NonNull final Context context,
                         @Nullable final CancellationSignal signal,
                         @Nullable final ContentObserver observer) {
            super(context, signal, null);
        }

        @Override
        @WorkerThread
        @Nullable
        public ContentProviderResult[] doInBackground(@NonNull final ContentValues... initialValues) {
            @Nullable final Context context = getContext();
            if (null == context
                    || isCanceled()) return null;

            @Nullable ContentProviderResult[] insertResults;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            try {
                // insertBatch maps each value to an operation through BookmarkBatchMapper and
                // notifies each distinct inserted uri. An empty array gives null.
                insertResults = insertBatch(resolver, observer, initialValues);
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException ignored) {
                return null;
            }
            deliverResult(insertResults);
            return insertResults;
        }
    }

    /**
     * Applies values as a batch for one archive id and set of flags, and delivers the resulting
     * URIs.
     */
    public static final class InsertUrisTask extends ContextTask<ContentValues, Void, Uri[]> {
        public static final int DEFAULT_KIND = 0;
        /**
         * Passed to applyBatchWithIds as id1 when every operation is built.
         */
        public final long archiveId;
        /**
         * Passed to applyBatchWithIds as its count argument.
         */
        public final int flags;

        public InsertUrisTask(@NonNull final Context context,
                              @Nullable final ContentObserver observer, final long archiveId, final int flags) {
            // No cancellation signal is passed, so this task has none to check.
            super(context, null, null);
            this.archiveId = archiveId;
            this.flags = flags;
        }

        @Override
        public final Uri[] doInBackground(@NonNull final ContentValues... valuesList) {
            @Nullable final Context context = getContext();
            if (null == context) return null;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            Uri[] results = null;
            try {
                // A failure leaves results null, and that null is still delivered.
                results = applyBatchWithIds(resolver, observer, archiveId, flags, valuesList);
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException ignored) {
            }
            deliverResult(results);
            return results;
        }
    }

    /**
     * Deletes show bookmarks by row _ID in one batch. When returnRows is true, the full rows are
     * read first and returned with the provider results.
     */
    public static Pair<List<ContentValues>, ContentProviderResult[]> queryAndApplyBatchByIds(ContentResolver contentResolver, ContentObserver contentObserver, CancellationSignal signal, boolean returnRows, long... ids) throws OperationApplicationException, RemoteException {
        // No ids returns an empty row list and an empty result array without contacting the
        // provider.
        if (ids.length == 0) {
            return Pair.create(Collections.emptyList(), new ContentProviderResult[0]);
        }
        List<ContentValues> rows = Collections.emptyList();
        if (returnRows) {
            // A selection with one placeholder per id, so three ids become "_id IN (?, ?, ?)" with
            // the args {"5", "7", "9"}. The rows are read before the delete because afterwards
            // they are gone, and the caller gets them back as the deleted content.
            String selection = String.format("%s IN (%s)", ShowBookmarkColumns._ID.qualifiedName(), Stream
                    .generate(QueryPlaceholderSupplier.INSTANCE)
                    .limit(ids.length)
                    .collect(Collectors.joining(", ")));
            String[] selectionArgs = (String[]) LongStream.of(ids)
                    .mapToObj(String::valueOf)
                    .toArray(ArgumentArrayFactory.INSTANCE);
            // Every ShowBookmarkColumns value is projected, so each captured row holds all of the
            // bookmark's columns.
            try (Cursor cursor = contentResolver.query(ProviderContract.ShowBookmarks.CONTENT_URI, (String[]) Stream.of(ShowBookmarkColumns.values())
                            .map(ShowBookmarkColumns::qualifiedName)
                            .toArray(ProjectionArrayFactory.INSTANCE)
                    , selection, selectionArgs, null, signal)) {
                // A null cursor gives an empty row list. The deletes still run.
                rows = cursor == null ? Collections.emptyList() : CursorUtils.cursorToContentValuesList(cursor, null);
            }
        }

        Uri uri = ProviderContract.ShowBookmarks.CONTENT_URI;
        // one operation per id
        List<ContentProviderOperation> operations = (List<ContentProviderOperation>) LongStream.of(ids)
                .mapToObj(DeleteByIdOperationFactory.INSTANCE)
                .collect(Collectors.toList());
        // applyBatch takes an ArrayList, so the collected list is copied into one.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>(operations);
        // One applyBatch call carries every delete. If it throws, no notification is sent.
        ContentProviderResult[] results = contentResolver.applyBatch("com.dalrato.wfmu.provider", batch);
        int count = 0;
        // There is one result per delete, in order. An id that matched no row adds 0, so count is
        // the total number of rows removed.
        for (ContentProviderResult operationResult : results) {
            count += operationResult.count;
        }
        // Observers are told only when something was actually deleted. The show list is notified
        // too, as well as the bookmark list.
        if (count > 0) {
            contentResolver.notifyChange(uri, contentObserver);
            contentResolver.notifyChange(ProviderContract.Shows.CONTENT_URI, contentObserver);
        }
        // The rows captured before the delete, or an empty list, together with one result per id.
        return Pair.create(rows, results);
    }

    /**
     * The ids here are SHOW_ID values, not row ids. They go in unchanged as selection args, and
     * one delete with an IN selection removes every matching bookmark. Unlike the method above,
     * this one notifies only the bookmark uri.
     */
    public static Pair<List<ContentValues>, ContentProviderResult[]> queryAndDeleteByStringIds(ContentResolver contentResolver, ContentObserver contentObserver, CancellationSignal signal, boolean returnRows, String... ids) throws OperationApplicationException, RemoteException {
        ShowBookmarkColumns idColumn = ShowBookmarkColumns.SHOW_ID;

        // No ids returns an empty list and an empty result array, with no query or delete.
        if (ids.length == 0) {
            return Pair.create(Collections.emptyList(), new ContentProviderResult[0]);
        }
        List<ContentValues> rows = Collections.emptyList();
        if (returnRows) {
            // One placeholder per SHOW_ID. For example, two show ids give two placeholders bound
            // to the ids as given.
            String selection = String.format("%s IN (%s)", idColumn.qualifiedName(), Stream
                    .generate(SqlPlaceholderSupplier.INSTANCE)
                    .limit(ids.length)
                    .collect(Collectors.joining(", ")));
            String[] selectionArgs = ids;
            try (Cursor cursor = contentResolver.query(ProviderContract.ShowBookmarks.CONTENT_URI, (String[]) Stream.of(ShowBookmarkColumns.values())
                            .map(ShowBookmarkColumns::qualifiedName)
                            .toArray(UriMatcherProjectionArrayFactory.INSTANCE)
                    , selection, selectionArgs, null, signal)) {
                rows = cursor == null ? Collections.emptyList() : CursorUtils.cursorToContentValuesList(cursor, null);
            }
        }
        String where = ids.length == 0 ? null : String.format("%s IN (%s)", idColumn.qualifiedName(), Stream
                .<String>generate(PlaceholderStringSupplier.INSTANCE)
                .limit(ids.length)
                .collect(Collectors.joining(", ")));
        String[] selectionArgs = ids.length == 0 ? null : ids;

        Uri uri = ProviderContract.ShowBookmarks.CONTENT_URI;
        // One delete with an IN selection covers every id, so the batch and its result array each
        // have exactly one element.
        List<ContentProviderOperation> batch = Collections.singletonList(ContentProviderOperation.newDelete(uri).withSelection(where, selectionArgs).build());
        ContentProviderResult[] results = contentResolver.applyBatch("com.dalrato.wfmu.provider", new ArrayList<>(batch));
        // The batch holds a single operation, so the first result is its only one.
        ContentProviderResult operationResult = results[0];
        if (operationResult.count > 0) {
            contentResolver.notifyChange(uri, contentObserver);
        }
        // The rows captured before the delete, or an empty list, together with the single delete
        // result.
        return Pair.create(rows, results);
    }

    /**
     * Deletes playlist entries by row id. Their art uri, download id and local uri are read first,
     * because removeDownloadsAndFiles needs them after the rows are gone.
     */
    public static int deleteDownloadsByIds(Context context, ContentObserver contentObserver, CancellationSignal signal
            , String selection, String[] selectionArgs, long... ids) throws OperationApplicationException, RemoteException {
        // No ids means there is nothing to read or delete, so 0 is returned at once.
        if (ids.length == 0) {
            return 0;
        }
        ContentResolver contentResolver = context.getContentResolver();
        // Only the three columns that the download cleanup reads are projected.
        String[] projection = Stream.of(PlaylistEntryColumns.ART_URI, PlaylistEntryColumns.DOWNLOAD_ID, PlaylistEntryColumns.LOCAL_URI)
                .map(PlaylistEntryColumns::qualifiedName)
                .toArray(StringArrayFactory4.INSTANCE);
        // One placeholder per id over the entry _ID. For example, ids {4, 9} give two placeholders
        // bound to "4" and "9".
        String queriedWhere = String.format("%s IN (%s)", PlaylistEntryColumns._ID.qualifiedName(), Stream.<String>generate(PlaceholderStringSupplier2.INSTANCE).limit(ids.length).collect(Collectors.joining(", ")));
        queriedWhere = DatabaseUtils.concatenateWhere(queriedWhere, null);
        Stream<String> mappedStream = LongStream.of(ids)
                .mapToObj(String::valueOf);
        // The appended stream is empty, so the args match the placeholders one to one.
        String[] queriedArgs = (String[]) Stream.concat(mappedStream, Stream.<String>ofNullable((String) null)).toArray(ArgumentArrayFactory2.INSTANCE);
        Uri playlistEntriesUri = ProviderContract.PlaylistEntries.CONTENT_URI;
        ArrayList<ContentValues> rows;
        try (Cursor cursor = contentResolver.query(playlistEntriesUri, projection, queriedWhere, queriedArgs, null, signal)) {
            // With no cursor there are no rows to clean up after, so nothing is deleted and 0 is
            // returned.
            if (cursor == null) {
                return 0;
            }
            rows = CursorUtils.cursorToContentValuesList(cursor, null);
        }
        // With one id the delete goes to the item uri. With several it goes to the collection uri
        // with an IN selection over the same ids.
        Long id = ids.length == 1 ? ids[0] : null;
        Uri deleteUri = id != null ? ContentUris.withAppendedId(playlistEntriesUri, id) : playlistEntriesUri;
        // a single id is addressed by its item uri, so no selection is needed then
        String deleteWhere = null;
        String[] deleteArgs;
        if (ids.length <= 1) {
            deleteArgs = null;
        } else {
            deleteWhere = CursorUtils.joinWithOperator("AND", new String[]{
                    String.format("%s IN (%s)", PlaylistEntryColumns._ID.qualifiedName(), Stream.<String>generate(DefaultPlaceholderStringSupplier.INSTANCE).limit(ids.length).collect(Collectors.joining(", ")))
            });
            // The args follow the ids in order, matching the IN placeholders.
            deleteArgs = (String[]) LongStream.of(ids)
                    .mapToObj(String::valueOf)
                    .toArray(UriMatcherStringArrayFactory.INSTANCE);
        }
        Set<ContentProviderOperation> batch = Collections.singleton(ContentProviderOperation.newDelete(deleteUri).withSelection(deleteWhere, deleteArgs).build());
        // applyBatch takes an ArrayList, so the single operation is copied into one.
        ContentProviderResult[] results = contentResolver.applyBatch("com.dalrato.wfmu.provider", new ArrayList<>(batch));
        ContentProviderResult operationResult = results[0];
        // The delete's single result carries the number of removed entries.
        int count = operationResult.count;
        // Downloads and files are removed only once the provider reports deleted rows. They use
        // the rows captured before the delete.
        if (count > 0) {
            removeDownloadsAndFiles(context, rows);
            contentResolver.notifyChange(ProviderContract.Segments.CONTENT_URI, contentObserver);
            // Every requested id gets a notification on its item uri, including ids that matched
            // no row.
            for (Uri notifyUri : LongStream.of(ids).mapToObj(given -> ContentUris.withAppendedId(playlistEntriesUri, given)).collect(Collectors.toList())) {
                contentResolver.notifyChange(notifyUri, contentObserver);
            }
        }
        // Returns the provider's count, which is 0 when nothing matched or no cursor came back.
        return count;
    }

    /**
     * The ids are playlist ids. The query gathers the download data of every entry whose
     * PLAYLIST_ID is among them, and then the playlists themselves are deleted.
     */
    public static int deletePlaylistEntriesByIds(Context context, ContentObserver contentObserver, CancellationSignal signal
            , String selection, String[] selectionArgs, long... ids) throws OperationApplicationException, RemoteException {
        // No playlist ids returns 0 without a query or delete.
        if (ids.length == 0) {
            return 0;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = (String[]) Stream.of(PlaylistEntryColumns.ART_URI, PlaylistEntryColumns.DOWNLOAD_ID, PlaylistEntryColumns.LOCAL_URI)
                .map(PlaylistEntryColumns::qualifiedName)
                .toArray(UriMatcherArrayFactory.INSTANCE);
        // Entries are selected by PLAYLIST_ID, so playlists {2, 5} read every entry of both.
        String queriedWhere = String.format("%s IN (%s)", PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(), Stream.<String>generate(DefaultPlaceholderSupplier.INSTANCE).limit(ids.length).collect(Collectors.joining(", ")));
        queriedWhere = DatabaseUtils.concatenateWhere(queriedWhere, null);
        Stream<String> mappedStream = LongStream.of(ids)
                .mapToObj(String::valueOf);
        String[] queriedArgs = Stream.concat(mappedStream, Stream.<String>ofNullable((String) null)).toArray(String[]::new);
        Uri playlistEntriesUri = ProviderContract.PlaylistEntries.CONTENT_URI;
        ArrayList<ContentValues> rows;
        // No cursor means no cleanup data, so nothing is deleted and 0 is returned.
        try (Cursor cursor = contentResolver.query(playlistEntriesUri, projection, queriedWhere, queriedArgs, null, signal)) {
            if (cursor == null) {
                return 0;
            }
            rows = CursorUtils.cursorToContentValuesList(cursor, null);
        }
        Long id = ids.length == 1 ? ids[0] : null;
        Uri playlistsUri = ProviderContract.Playlists.CONTENT_URI;
        // One id is addressed by its playlist item uri. Several go to the playlists uri with an IN
        // selection on the playlist _ID.
        Uri deleteUri = id != null ? ContentUris.withAppendedId(playlistsUri, id) : playlistsUri;
        // a single id is addressed by its item uri, so no selection is needed then
        String deleteWhere = null;
        String[] deleteArgs;
        if (ids.length <= 1) {
            deleteArgs = null;
        } else {
            deleteWhere = CursorUtils.joinWithOperator("AND", new String[]{
                    String.format("%s IN (%s)", PlaylistColumns._ID.qualifiedName(), Stream.<String>generate(EmptyPlaceholderSupplier.INSTANCE).limit(ids.length).collect(Collectors.joining(", ")))
            });
            // The args follow the ids in order, matching the placeholders.
            deleteArgs = LongStream.of(ids)
                    .mapToObj(String::valueOf)
                    .toArray(String[]::new);
        }
        Set<ContentProviderOperation> batch = Collections.singleton(ContentProviderOperation.newDelete(deleteUri).withSelection(deleteWhere, deleteArgs).build());
        ContentProviderResult[] results = contentResolver.applyBatch("com.dalrato.wfmu.provider", new ArrayList<>(batch));
        ContentProviderResult operationResult = results[0];
        // The count is the number of playlist rows the provider reports removed, not the number of
        // entries read.
        int count = operationResult.count;
        if (count > 0) {
            // Download and file cleanup uses the entry rows captured before the delete.
            removeDownloadsAndFiles(context, rows);
            contentResolver.notifyChange(ProviderContract.Segments.CONTENT_URI, contentObserver);
            // The projection holds no entry _ID, so the whole entries collection is notified
            // rather than single entry uris.
            contentResolver.notifyChange(playlistEntriesUri, contentObserver);
            // Each requested playlist item uri is notified, whether or not that playlist existed.
            for (Uri playlistUri : LongStream.of(ids).mapToObj(given -> ContentUris.withAppendedId(playlistsUri, given)).collect(Collectors.toList())) {
                contentResolver.notifyChange(playlistUri, contentObserver);
            }
        }
        return count;
    }

    /**
     * Fetches a segments file, inserting each found segment into the db.
     * Synchronous and long-running. Must be executed from a non-UI thread.
     *
     * @return The segment uris, or null if nothing could be loaded
     */
    public static Uri[] updateEpisodeSegments(Context context, CancellationSignal signal,
                                              ContentObserver observer, long entryId, boolean notify,
                                              Duration duration, boolean replace)
            throws OperationApplicationException, RemoteException {

        // PLAYLIST_ENTRY_ID ties stored segments to their entry. It scopes both the offset lookup
        // and the delete below.
        final SegmentColumns entryIdColumn = SegmentColumns.PLAYLIST_ENTRY_ID;
        final ContentResolver resolver = context.getContentResolver();
        // Only the two ids and the segments url are read; together they decide which feed is
        // fetched.
        final PlaylistEntryColumns[] columns = new PlaylistEntryColumns[]{
                PlaylistEntryColumns.ARCHIVE_ID,
                PlaylistEntryColumns.EPISODE_ID,
                PlaylistEntryColumns.SEGMENTS_URL
        };
        final Stream columnStream = Stream.of(columns);
        final Function qualify = (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName;
        final ObjMap nameIterator = new ObjMap<>(columnStream.iterator(), qualify);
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
            Object[] resized = (Object[]) ArrayUtils.newArray(nameBuffer, nameCount);
            System.arraycopy(nameBuffer, 0, resized, 0, Math.min(nameCount, 0));
            nameBuffer = resized;
        }
        // The buffer already has the exact size, so toArray fills it in place and the copy below
        // only narrows the element type.
        Object[] nameArray = names.toArray(nameBuffer);
        final String[] projection = new String[nameCount];
        System.arraycopy(nameArray, 0, projection, 0, nameCount);
        // The item uri addresses this one entry, and the batch below also updates it.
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
            // A database null stays null instead of becoming 0, and the id checks below rely on
            // that.
            final Integer archiveId = cursor.isNull(archiveIdIndex) ? null : cursor.getInt(archiveIdIndex);
            final int episodeIdIndex = cursor.getColumnIndexOrThrow(PlaylistEntryColumns.EPISODE_ID.columnName());
            final Integer episodeId = cursor.isNull(episodeIdIndex) ? null : cursor.getInt(episodeIdIndex);
            // True only when the archive id is set and the episode id is null. This selects the
            // ongoing playlist type and the offset carry-over below.
            onlyHasArchiveId = hasOnlyFirstId(archiveId, episodeId);
            final int segmentsUrlIndex = cursor.getColumnIndexOrThrow(PlaylistEntryColumns.SEGMENTS_URL.columnName());
            if (!cursor.isNull(segmentsUrlIndex)) {
                final String segmentsUrl = cursor.getString(segmentsUrlIndex);
                // A stored segments url is always used ahead of the id-based requests.
                segmentsUri = Uri.parse(segmentsUrl);
            } else if (onlyHasArchiveId) {
                // Most likely, this is an ongoing (upcoming) episode
                segmentsUri = Uri.parse(
                        SegmentsParser.buildCurrentPlaylistRequest(ifEqual(archiveId, episodeId)).build().toString());
            } else if (episodeId != null) {
                // No segments URL for the archive episode
                segmentsUri = Uri.parse(SegmentsParser.buildStarttimesRequest(episodeId).build().toString());
            } else {
                // An entry with no segments URL and neither id pattern has nothing to fetch.
                return null;
            }
        }

        // FORCE_NETWORK bypasses any cached copy, so the parsed list reflects the feed as it is
        // now.
        final CacheControl cc = CacheControl.FORCE_NETWORK;
        final SegmentsParser.PlaylistType pt = onlyHasArchiveId
                ? SegmentsParser.PlaylistType.ONGOING : SegmentsParser.PlaylistType.ARCHIVE;
        // HttpUrl.parse returns null for text that is not an http or https url.
        final HttpUrl url = HttpUrl.parse(segmentsUri.toString());
        ContentValues[] sorted;
        // An unparseable URL is treated like a failed load.
        if (url == null) {
            sorted = null;
        } else {
            final SegmentsParser parser = new SegmentsParser(context, url, pt);
            // freshCacheControl is set before loadInBackground so the forced network fetch takes
            // effect.
            parser.freshCacheControl = cc;
            final SegmentsParser.SegmentList result = (SegmentsParser.SegmentList) parser.loadInBackground();
            if (result == null) {
                sorted = null;
            } else {
                final Stream segmentStream = Stream.of(result.segments);
                // SegmentFilter runs first and NonEmptyRowPredicate second. A segment must pass
                // both to be stored.
                final ObjFilter filtered = new ObjFilter<>(new ObjFilter<>(segmentStream.iterator(), SegmentFilter.INSTANCE),
                        NonEmptyRowPredicate.INSTANCE);
                // SegmentIdMapper is given the entry id and is called with each kept segment and
                // its position, counted from 0 in steps of 1.
                final SegmentIdMapper mapper = new SegmentIdMapper(entryId);
                final ObjMapIndexed mapped = new ObjMapIndexed<>(new IndexedIterator<>(0, 1, filtered), mapper);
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
                    Object[] resized = (Object[]) ArrayUtils.newArray(segmentBuffer, segmentCount);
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
                // Title, artist and album identify a stored segment; the start offset is the value
                // carried over.
                final Stream srcColumnStream = Stream.of(new SegmentColumns[]{title, artist, album, startOffset});
                final Function qualifySegment = (Function<SegmentColumns, String>) SegmentColumns::qualifiedName;
                final ObjMap srcNameIterator = new ObjMap<>(srcColumnStream.iterator(), qualifySegment);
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
                    Object[] resized = (Object[]) ArrayUtils.newArray(srcNameBuffer, srcNameCount);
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
                // The entry id is the only argument; for example, entry 42 gives {"42"}.
                final String[] args = {String.valueOf(entryId)};
                final String sortOrder = String.format("%s ASC, %s ASC",
                        SegmentColumns.SORT_ORDER.qualifiedName(), startOffset.qualifiedName());

                try (Cursor src = resolver.query(
                        ProviderContract.Segments.CONTENT_URI, projection2, selection, args, sortOrder, signal)) {
                    // getCount is checked first, so an empty result skips the index lookups.
                    if (src != null && src.getCount() > 0) {
                        final int titleIndex = src.getColumnIndexOrThrow(title.columnName());
                        final int artistIndex = src.getColumnIndexOrThrow(artist.columnName());
                        final int albumIndex = src.getColumnIndexOrThrow(album.columnName());
                        final int startOffsetIndex = src.getColumnIndexOrThrow(startOffset.columnName());
                        final String titleName = title.columnName();
                        final String artistName = artist.columnName();
                        final String albumName = album.columnName();
                        // n is the index in the new list where the previous stored row matched,
                        // and the next search starts there.
                        int n = 0;

                        // Stored rows arrive ordered by sort order, then start offset. The scan
                        // over the new list resumes at the last matched index, so matches never
                        // move backwards through the new list.
                        while (src.moveToNext()) {
                            // The search starts at n itself, so a later stored row can match the
                            // same new segment again and replace the offset it received.
                            for (int i = n; i < sorted.length; i++) {
                                final ContentValues candidate = sorted[i];
                                if (AppHelpers.charSequencesEqual(candidate.getAsString(titleName), src.getString(titleIndex))
                                        && AppHelpers.charSequencesEqual(candidate.getAsString(artistName),
                                        src.getString(artistIndex))) {
                                    final String a = src.getString(albumIndex);
                                    // An empty stored album matches any album. A non-empty one
                                    // must equal the new value, while title and artist must always
                                    // be equal.
                                    if (TextUtils.isEmpty(a) || AppHelpers.charSequencesEqual(candidate.getAsString(albumName), a)) {
                                        // The stored offset is written into the new values, which
                                        // are the ones inserted later.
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
                final Stream valuesStream = Stream.of(sorted);
                final ContentValuesLongGetter offsetGetter = new ContentValuesLongGetter(startOffsetName);
                final ObjMap offsets = new ObjMap<>(valuesStream.iterator(), offsetGetter);
                final Predicate nonNull = Predicate.Util.notNull();
                final ObjFilter knownOffsets = new ObjFilter<>(offsets, nonNull);
                final ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
                final LongStream offsetStream = LongStream.of(new ObjMapToLong<>(knownOffsets, toLong));
                // The largest known offset. For example, offsets 0, 60000 and 120000 give 120000.
                // It is empty when no offset is known.
                final OptionalLong latestOffset = offsetStream.max();
                // When no segment has a known offset, the comparison is made against Duration.ZERO
                // instead.
                final Optional latest = !latestOffset.isPresent() ? Optional.empty() : Optional.ofNullable(Duration.ofMillis(latestOffset.getAsLong()));
                final Object zero = Duration.ZERO;
                final Object latestValue = latest.orElse(null);
                // Example: a duration of 1800000 ms and a latest offset of 120000 give the last
                // segment 1800000, while a duration of 60000 with the same offsets gives 120000.
                final Duration d = (Duration) (latestValue != null ? latestValue : zero);
                // The larger value wins, so the final offset is never below the duration passed
                // in.
                sorted[sorted.length - 1].put(startOffsetName,
                        Long.valueOf((duration.compareTo(d) >= 0 ? duration : d).toMillis()));
            }
        }

        // The batch runs in a fixed order: delete every stored segment of the entry, stamp the
        // entry's update date, then insert the new rows. Moving the delete anywhere but first
        // would shift results[0] and the index 2 skip below.
        final Stream[] opStreams = new Stream[3];
        // The delete matches every stored segment of the entry by its PLAYLIST_ENTRY_ID, bound as
        // the only argument.
        final String deleteSelection = String.format("%s = ?", entryIdColumn.columnName());
        final String[] deleteArgs = {String.valueOf(entryId)};
        final Uri segmentsContentUri = ProviderContract.Segments.CONTENT_URI;
        opStreams[0] = Stream.of(new ContentProviderOperation[]{
                ContentProviderOperation.newDelete(segmentsContentUri)
                        .withSelection(deleteSelection, deleteArgs).build()});
        // The update date is written even when the new list is empty.
        opStreams[1] = Stream.of(new ContentProviderOperation[]{ContentProviderOperation.newUpdate(entryUri)
                .withValue(PlaylistEntryColumns.DATE_SEGMENTS_UPDATED.columnName(), Instant.now().toEpochMilli()).build()});
        // ofNullable gives an empty stream for a null list, so an ongoing entry that failed to
        // load gets only the delete and the update.
        final Stream insertValues = Stream.ofNullable(sorted);
        opStreams[2] = insertValues.map(InsertOperationFactory.INSTANCE);
        final Stream streams = Stream.of(opStreams);
        final UnaryOperator flatten = UnaryOperator.Util.identity();
        // Flattening with identity joins the three streams in array order.
        final LsaExtIterator allOps = new ObjFlatMap<>(streams.iterator(), flatten);
        final Collector collector = (Collector) Collectors.toList();
        final Object container = collector.supplier().get();
        while (allOps.hasNext()) {
            final Object op = allOps.next();
            collector.accumulator().accept(container, op);
        }
        final Function finisher = collector.finisher();
        final List ops = (List) (finisher != null ? finisher.apply(container) : container);

        // The collected list is reused when it is already an ArrayList and copied otherwise,
        // because applyBatch only takes that type.
        final ContentProviderResult[] results = resolver.applyBatch("com.dalrato.wfmu.provider",
                ops instanceof ArrayList ? (ArrayList) ops : new ArrayList<>(ops));

        // The delete's result holds how many stored segments were removed, and that count picks
        // the notification style below.
        final ContentProviderResult r = results[0];
        // Results follow batch order: index 0 is the delete, index 1 the entry update, and the
        // rest are inserts. With five segments the batch holds seven operations, and results 2 to
        // 6 give the five new segment URIs.
        final Stream insertResults = Stream.of(results).skip(2L);
        // ResultUriMapper turns each insert result into its row uri; nulls are dropped.
        final ObjMap resultUris = new ObjMap<>(insertResults.iterator(), ResultUriMapper.INSTANCE);
        final Predicate nonNullUri = Predicate.Util.notNull();
        final Iterator uriIterator = new ObjFilter<>(resultUris, nonNullUri);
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
            Object[] resized = (Object[]) ArrayUtils.newArray(uriBuffer, uriCount);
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
                                                   Duration mediaPosition) {
        final ContentValues cv = new ContentValues(14);
        cv.put(PlaylistEntryColumns.EPISODE_ID.columnName(), e.episodeId);
        cv.put(PlaylistEntryColumns.ARCHIVE_ID.columnName(), e.archiveId);
        cv.put(PlaylistEntryColumns.SOURCE_URL.columnName(), e.linkUri.toString());
        cv.put(PlaylistEntryColumns.SEGMENTS_URL.columnName(), e.segmentsUri.toString());
        // The publish date is stored in epoch seconds. A null pubDate throws NullPointerException.
        cv.put(PlaylistEntryColumns.DATE_PUBLISHED.columnName(), e.pubDate.getEpochSecond());
        // Objects.toString with a null default keeps a missing uri as null, so putIfNotNull leaves
        // the column out.
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.INFO_URL.columnName(), Objects.toString(e.infoUri, null));
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.TITLE.columnName(), e.programTitle);
        // The episode's djName goes into the SUBTITLE column.
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.SUBTITLE.columnName(), e.djName);
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.DESCRIPTION.columnName(), e.description);
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.SHOW_ID.columnName(), showId);
        CursorUtils.putIfNotNull(cv, PlaylistEntryColumns.ART_URI.columnName(), Objects.toString(archiveArt, null));
        final String mediaPositionName = PlaylistEntryColumns.MEDIA_POSITION.columnName();
        Long position = null;
        // A null media position leaves the column out.
        if (mediaPosition != null) {
            // Stored in milliseconds; for example, 1 min 30 s becomes 90000.
            position = mediaPosition.toMillis();
        }
        if (position != null) {
            cv.put(mediaPositionName, position);
        }
        return cv;
    }

    public static boolean hasBothIds(Integer first, Integer second) {
        // True only when both ids are present, so (5, 7) gives true and (5, null) false.
        // findOrInsertBookmark writes nothing otherwise.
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
                final Stream idStream = Stream.of(ids);
                final ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
                // A null element in ids throws NullPointerException when unboxed.
                final long[] values = Operators.toLongArray(new ObjMapToLong<>(idStream.iterator(), toLong));
                final SegmentColumns _id = SegmentColumns._ID;
                final Stream columnStream = Stream.of(new SegmentColumns[]{_id});
                final Function qualify = (Function<SegmentColumns, String>) SegmentColumns::qualifiedName;
                // The projection pairs the segment _ID with the aliased bookmark _ID, so each row
                // carries both ids.
                final String[] projection = (String[]) Stream.concat(
                        columnStream.map(qualify),
                        Stream.of(new String[]{String.format("%s AS %s",
                                SegmentBookmarkColumns._ID.qualifiedName(), ID_ALIAS)}))
                        .toArray(SelectionStringArrayFactory.INSTANCE);
                // SelectionPlaceholderSupplier is drawn once per id for the IN list.
                final ObjGenerate placeholders = new ObjGenerate<>(SelectionPlaceholderSupplier.INSTANCE);
                final long placeholderCount = values.length;
                if (placeholderCount < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }
                // One placeholder per id, joined with ", ". COALESCE turns a null set break into
                // 0, so only rows whose set break is exactly 1 are excluded.
                final String selection = String.format("%s IN (%s) AND COALESCE(%s, 0) IS NOT 1", new Object[]{
                        _id.qualifiedName(),
                        TextUtils.join(", ", (placeholderCount == 0L ? Stream.empty()
                                : Stream.of(new ObjLimit<>(placeholders, placeholderCount))).toArray()),
                        SegmentColumns.SET_BREAK.qualifiedName()
                });
                // The args are the ids as decimal text, in the same order as the placeholders.
                final LongStream longStream = LongStream.of(values);
                final LongFunction toText = String::valueOf;
                final LongMapToObj argIterator = new LongMapToObj<>(longStream.iterator(), toText);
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
                    Object[] resized = (Object[]) ArrayUtils.newArray(argBuffer, argCount);
                    System.arraycopy(argBuffer, 0, resized, 0, Math.min(argCount, 0));
                    argBuffer = resized;
                }
                Object[] argArray = argList.toArray(argBuffer);
                final String[] args = new String[argCount];
                System.arraycopy(argArray, 0, args, 0, argCount);

                ArrayList<ContentValues> result;
                try (Cursor cursor = context.getContentResolver().query(
                        ProviderContract.Segments.CONTENT_URI, projection, selection, args, null, cancellationSignal)) {
                    // A null cursor or a cancelled query both end the task with null, and nothing
                    // is passed to deleteRecordIds.
                    if (cursor == null) {
                        return null;
                    }
                    // Rows are converted while the cursor is still open.
                    result = CursorUtils.cursorToContentValuesList(cursor, null);
                } catch (OperationCanceledException e) {
                    return null;
                }

                // Rows reach callers only through deliverResult, with both extra arguments 0.
                deliverResult(result, 0, 0);
            }

            // doInBackground returns null on every path.
            return null;
        }
    }

    /**
     * Looks up segment bookmarks that match any of the given title, artist and album triples.
     */
    public static final class SegmentLookupTask extends ContextTask<SegmentLookupTask.SegmentKey, Void, ArrayList<ContentValues>> {

        public static final int NO_FLAGS = 0;

        public SegmentLookupTask(@NonNull Context context, @Nullable CancellationSignal signal) {
            super(context, signal);
        }

        /**
         * Identifies a segment by its title, artist and album, any of which may be null.
         */
        public static final class SegmentKey {
            public final @Nullable String title;
            public final @Nullable String artist;
            public final @Nullable String album;

            public SegmentKey(@Nullable String title, @Nullable String artist, @Nullable String album) {
                this.title = title;
                this.artist = artist;
                this.album = album;
            }

            /**
             * Two keys are equal when all three fields match, with null matching only null.
             * hashCode uses the same three fields, so keys behave consistently in hash-based
             * collections.
             */
            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null || SegmentKey.class != obj.getClass()) {
                    return false;
                }

                final SegmentKey that = (SegmentKey) obj;
                return Objects.equals(this.title, that.title)
                        && Objects.equals(this.artist, that.artist)
                        && Objects.equals(this.album, that.album);
            }

            @Override
            public int hashCode() {
                // Objects.hash accepts nulls, so a key such as ("A", null, null) still hashes
                // consistently with equals.
                return Objects.hash(this.title, this.artist, this.album);
            }

            /**
             * Copies only title, artist and album from the segment.
             */
            public SegmentKey(SegmentsParser.Segment segment) {
                // No other segment field is part of the key, so two segments with the same three
                // strings give equal keys.
                this(segment.title, segment.artist, segment.album);
            }
        }

        @Nullable
        @Override
        public ArrayList<ContentValues> doInBackground(@NonNull SegmentKey... keys) {
            final Context context = this.getContext();
            ArrayList<ContentValues> result = null;
            // Without a context or at least one key no query runs, nothing is dispatched and null
            // comes back.
            if(context == null || keys.length == 0) {
                return null;
            }

            // The projection holds the bookmark _ID and the three fields that are matched.
            Stream columns = Stream.of(new SegmentBookmarkColumns[]{SegmentBookmarkColumns._ID,
                    SegmentBookmarkColumns.SEGMENT_TITLE, SegmentBookmarkColumns.SEGMENT_ARTIST,
                    SegmentBookmarkColumns.SEGMENT_ALBUM});
            Function toQualifiedName = (Function<SegmentBookmarkColumns, String>) SegmentBookmarkColumns::qualifiedName;
            ObjMap nameIterator = new ObjMap<>(columns.iterator(), toQualifiedName);
            ArrayList names = new ArrayList<>();
            while (nameIterator.hasNext()) {
                names.add(nameIterator.next());
            }
            int nameCount = names.size();
            // Collected elements are copied into a typed array, bounded by the largest safe array size.
            if (nameCount >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] nameBuffer = new Object[0];
            try {
                // The buffer is sized to the element count so toArray fills it in place. Nothing
                // is copied from the zero-length source.
                nameBuffer = Arrays.copyOf(nameBuffer, nameCount);
            } catch (NoSuchMethodError e) {
                Object[] grown = (Object[]) ArrayUtils.newArray(nameBuffer, nameCount);
                System.arraycopy(nameBuffer, 0, grown, 0, Math.min(nameCount, 0));
                nameBuffer = grown;
            }
            // The typed copy into projection keeps the order the columns were listed in above.
            Object[] nameArray = names.toArray(nameBuffer);
            final String[] projection = new String[nameCount];
            System.arraycopy(nameArray, 0, projection, 0, nameCount);

            Stream clauseKeys = Stream.of(keys);
            // SegmentSelectionFunction builds one clause per key, in key order.
            SegmentSelectionFunction toClause = SegmentSelectionFunction.INSTANCE;
            ObjMap clauseIterator = new ObjMap<>(clauseKeys.iterator(), toClause);
            ArrayList clauseList = new ArrayList<>();
            while (clauseIterator.hasNext()) {
                clauseList.add(clauseIterator.next());
            }
            int clauseCount = clauseList.size();
            if (clauseCount >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] clauseBuffer = new Object[0];
            try {
                clauseBuffer = Arrays.copyOf(clauseBuffer, clauseCount);
            } catch (NoSuchMethodError e) {
                Object[] grown = (Object[]) ArrayUtils.newArray(clauseBuffer, clauseCount);
                System.arraycopy(clauseBuffer, 0, grown, 0, Math.min(clauseCount, 0));
                clauseBuffer = grown;
            }
            Object[] clauseArray = clauseList.toArray(clauseBuffer);
            String[] clauses = new String[clauseCount];
            System.arraycopy(clauseArray, 0, clauses, 0, clauseCount);
            // There is one clause per key, combined with OR, so a row that matches any of the keys
            // is returned.
            final String selection = CursorUtils.joinWithOperator("OR", clauses);

            // Arguments are built from the same keys in the same order as the clauses above.
            // selectionArgs must line up one-to-one with the placeholders in selection, so both
            // loops have to keep walking the keys in the same order.
            Stream argKeys = Stream.of(keys);
            SegmentArgsFunction toArgs = SegmentArgsFunction.INSTANCE;
            ObjMap argsIterator = new ObjMap<>(argKeys.iterator(), toArgs);
            // StreamPassThrough flattens each key's argument stream into one sequence. Null
            // arguments are then dropped.
            StreamPassThrough flatten = StreamPassThrough.INSTANCE;
            ObjFlatMap flatIterator = new ObjFlatMap<>(argsIterator, flatten);
            Predicate nonNull = Predicate.Util.notNull();
            Iterator argIterator = new ObjFilter<>(flatIterator, nonNull);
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
                Object[] grown = (Object[]) ArrayUtils.newArray(argBuffer, argCount);
                System.arraycopy(argBuffer, 0, grown, 0, Math.min(argCount, 0));
                argBuffer = grown;
            }
            Object[] argArray = argList.toArray(argBuffer);
            final String[] selectionArgs = new String[argCount];
            System.arraycopy(argArray, 0, selectionArgs, 0, argCount);

            // The cursor is closed by hand in finally, which covers the null exit, the cancelled
            // exit and the normal one.
            Cursor cursor = null;
            try {
                final ContentResolver contentResolver = context.getContentResolver();
                cursor = contentResolver.query(
                        ProviderContract.SegmentBookmarks.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        this.cancellationSignal
                );
                // A null cursor ends the task without a dispatch.
                if(cursor == null) {
                    return null;
                }
                // Rows are converted before finally closes the cursor.
                result = CursorUtils.cursorToContentValuesList(cursor, null);
            } catch (OperationCanceledException e) {
                return null;
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
            // Results reach callers only through dispatch, with offset and limit both 0. The
            // return value of this method is always null.
            this.deliverResult(result, 0, 0);
            return null;
        }
    }

    /**
     * Loads bookmark rows by id, using the projection and id column set on the task.
     */
    public static class BookmarkIdsTask extends ContextTask<Long, Void, ArrayList<ContentValues>> {
        public static final int NO_FLAGS = 0;
        /**
         * Passed unchanged to dispatch, together with limit. Both start at 0 unless the caller
         * sets them.
         */
        public int offset;
        public int limit;
        /**
         * A null projection is passed straight to the query.
         */
        public String[] projection;
        /**
         * The column the ids are matched against. It defaults to the bookmark _ID, and its
         * qualified name goes into the IN clause.
         */
        public SegmentBookmarkColumns idColumn = SegmentBookmarkColumns._ID;

        public BookmarkIdsTask(@NonNull Context context, @Nullable CancellationSignal signal) {
            super(context, signal);
        }

        @Nullable
        @Override
        public ArrayList<ContentValues> doInBackground(Long... ids) {
            Context context = this.getContext();
            if(context == null) {
                return null;
            }

            // Null ids are dropped before unboxing, so {null, 5} is treated as {5}.
            Stream idStream = Stream.of(ids).withoutNulls();
            ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
            final long[] longIds = Operators.toLongArray(new ObjMapToLong<>(idStream.iterator(), toLong));
            final String selection;
            // With no ids, selection and selectionArgs are both null, so the query is not narrowed
            // and every row is returned rather than none.
            if(longIds.length == 0) {
                selection = null;
            }
            else {
                Object[] formatArgs = new Object[2];
                formatArgs[0] = this.idColumn.qualifiedName();
                PlaceholderSupplier placeholder = PlaceholderSupplier.INSTANCE;
                ObjGenerate placeholders = new ObjGenerate<>(placeholder);
                long placeholderCount = longIds.length;
                if (placeholderCount < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }
                formatArgs[1] = TextUtils.join(", ", (placeholderCount == 0L ? Stream.empty()
                        : Stream.of(new ObjLimit<>(placeholders, placeholderCount))).toArray());
                // One placeholder per id, separated by ", ". For example, ids 4, 9 and 12 give the
                // qualified id column followed by IN with three placeholders, and selectionArgs
                // "4", "9", "12".
                selection = String.format("%s IN (%s)", formatArgs);
            }
            final String[] selectionArgs;
            if(longIds.length == 0) {
                selectionArgs = null;
            }
            else {
                // Ids become their decimal strings, in input order, so that they match the
                // placeholders built above.
                LongStream longStream = LongStream.of(longIds);
                LongFunction toText = String::valueOf;
                LongMapToObj textIterator = new LongMapToObj<>(longStream.iterator(), toText);
                ArrayList texts = new ArrayList<>();
                while (textIterator.hasNext()) {
                    texts.add(textIterator.next());
                }
                int size = texts.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] buffer = new Object[0];
                try {
                    buffer = Arrays.copyOf(buffer, size);
                } catch (NoSuchMethodError e) {
                    Object[] grown = (Object[]) ArrayUtils.newArray(buffer, size);
                    System.arraycopy(buffer, 0, grown, 0, Math.min(size, 0));
                    buffer = grown;
                }
                Object[] textArray = texts.toArray(buffer);
                selectionArgs = new String[size];
                System.arraycopy(textArray, 0, selectionArgs, 0, size);
            }
            ContentResolver contentResolver = context.getContentResolver();
            ArrayList<ContentValues> result = null;
            try {
                // A cancelled signal makes the query throw OperationCanceledException, which
                // returns null below.
                Cursor cursor = contentResolver.query(
                        ProviderContract.SegmentBookmarks.CONTENT_URI,
                        this.projection,
                        selection,
                        selectionArgs,
                        null,
                        this.cancellationSignal
                );
                // No cursor returns null without calling deliverResult.
                if(cursor == null) {
                    return null;
                }
                // The cursor is closed even if converting it throws.
                try {
                    result = CursorUtils.cursorToContentValuesList(cursor, null);
                } finally {
                    cursor.close();
                }
            } catch (OperationCanceledException e) {
                return null;
            }

            // Unlike the lookup task, this task both dispatches the rows and returns them.
            this.deliverResult(result, this.offset, this.limit);
            return result;
        }
    }

    /**
     * Removes bookmarks by row id and by ArchiveShowKey in one run. The affected rows are kept so
     * that the removal can be undone.
     */
    public static final class RemoveSegmentsTask extends ContextTask<Object, Void, RemoveSegmentsTask.Result> {
        public static final int NO_FLAGS = 0;
        /**
         * Passed to both delete helpers as includeSegments, so it decides whether the removed rows
         * are read first and can be offered for undo.
         */
        public boolean notifyOnChange = true;

        public RemoveSegmentsTask(@NonNull Context context, @Nullable CancellationSignal signal, @Nullable ContentObserver observer) {
            super(context, signal, observer);
        }

        /**
         * The message is pluralised on the number of removed rows. An undo action is attached only
         * when there is at least one row to restore.
         */
        @NonNull
        public static Snackbar createRemovedSnackbar(@NonNull Context context, @NonNull View anchorView, @NonNull ContentValues[] values, @Nullable ContentObserver observer, @Nullable CancellationSignal signal) {
            final int count = values.length;

            final Resources resources = context.getResources();
            // The count both picks the plural form and fills it; for example, 2 gives the text for
            // two removed segments.
            final String message = resources.getQuantityString(R.plurals.snackbar_bookmark_segments_removed, count, count);

            final Snackbar snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG);
            if (values.length > 0) {
                // The listener keeps the removed values, so it can put the same rows back.
                final View.OnClickListener listener = new UndoRemoveClickListener(signal, context, observer, values);
                // The action label is the undo string, and tapping it runs the listener.
                snackbar.setAction(R.string.action_undo, listener);
            }
            return snackbar;
        }

        @Nullable
        @Override
        public Result doInBackground(@NonNull Object... params) {
            final Context context = this.getContext();
            if (context == null || this.isCanceled()) {
                return null;
            }
            Result totals = null;

            // params may mix Long ids and ArchiveShowKey values. Ids and keys are each collected
            // from the same params for their own delete call.
            Stream idStream = Stream.of(params).select(Long.class);
            ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
            // Long params are unboxed for deleteRecordIds. An empty array makes that helper return
            // (0, empty list) at once.
            final long[] ids = Operators.toLongArray(new ObjMapToLong<>(idStream.iterator(), toLong));
            // ArchiveShowKey params go to deleteEntriesFromUri. Params of any other type are
            // ignored.
            final ArchiveEpisodeLoader.ArchiveShowKey[] keys = (ArchiveEpisodeLoader.ArchiveShowKey[]) Stream.of(params)
                    .select(ArchiveEpisodeLoader.ArchiveShowKey.class)
                    .toArray(PairArrayFactory.INSTANCE);

            ContentResolver contentResolver = context.getContentResolver();
            try {
                // Rows are deleted by id first and by key second. If either call throws one of the
                // exceptions caught below, the task returns null without dispatching, even when
                // the deletions by id have already gone through.
                Pair<Integer, List<ContentValues>> countAndIdSnapshot = ProviderBatchOps.deleteRecordIds(contentResolver, this.observer, this.cancellationSignal, this.notifyOnChange, ids);
                Pair<Integer, List<ContentValues>> countAndUriSnapshot = ProviderBatchOps.deleteEntriesFromUri(contentResolver, this.observer, this.cancellationSignal, this.notifyOnChange, keys);
                // The count is the sum of both deletions. For example, 2 rows by id and 3 by key
                // give 5.
                int totalCount = countAndIdSnapshot.first + countAndUriSnapshot.first;
                // The snapshot lists the rows deleted by id before those deleted by key.
                ContentValues[] totalSnapshot = (ContentValues[]) Stream.of(new List[]{countAndIdSnapshot.second, countAndUriSnapshot.second})
                        .flatMap(Stream::of)
                        .toArray(ContentValues[]::new);
                totals = new Result(totalCount, totalSnapshot);
            } catch (SQLException | RemoteException | OperationApplicationException | OperationCanceledException e) {
                // totals is still null here, so any failure returns null without calling
                // deliverResult.
                return totals;
            }

            // Both extra arguments of deliverResult are 0.
            this.deliverResult(totals, 0, 0);
            return totals;
        }

        /**
         * count is the total number of rows deleted. values holds the rows that were captured
         * while deleting.
         */
        public static final class Result {
            public final int count;
            public final @NonNull ContentValues[] values;

            private Result(int count, @NonNull ContentValues[] values) {
                this.count = count;
                this.values = values;
            }
        }
    }

    /**
     * Inserts bookmark rows in one batch and reports the provider results.
     */
    public static final class InsertSegmentsTask extends ContextTask<ContentValues, Void, ContentProviderResult[]> {
        public static final int NO_FLAGS = 0;

        public InsertSegmentsTask(@NonNull Context context, @Nullable ContentObserver observer, @Nullable CancellationSignal signal) {
            super(context, signal, observer);
        }

        /**
         * Unlike the removal snackbar, the undo action is attached even when no URIs were
         * inserted. The listener receives the inserted URIs.
         */
        public static Snackbar createAddedSnackbar(@NonNull Context context, @NonNull View anchorView, @NonNull Uri[] insertedUris, @Nullable ContentObserver observer, @Nullable CancellationSignal signal) {
            final int count = insertedUris.length;
            final Resources resources = context.getResources();
            // The inserted uri count picks and fills the plural; for example, 1 gives the singular
            // text.
            final String message = resources.getQuantityString(R.plurals.snackbar_bookmark_segments_added, count, count);
            final Snackbar snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG);
            final View.OnClickListener listener = new CancelableQueryClickListener(signal, context, observer, insertedUris);
            snackbar.setAction(R.string.action_undo, listener);
            return snackbar;
        }

        @Nullable
        @Override
        public ContentProviderResult[] doInBackground(@NonNull ContentValues... params) {
            final Context context = this.getContext();
            // Cancellation is checked only before the batch starts. After that the batch is not
            // interrupted from here.
            if(context == null || (this.cancellationSignal != null && this.cancellationSignal.isCanceled())) {
                return null;
            }
            ContentProviderResult[] result = null;

            final ContentResolver contentResolver = context.getContentResolver();
            try {
                // applyBatchAndNotifyMapped turns each value into an operation through
                // UpdateOperationFactory and notifies every non-null result uri.
                result = ProviderBatchOps.applyBatchAndNotifyMapped(contentResolver, this.observer, Arrays.asList(params));
            } catch (SQLException | RemoteException | OperationApplicationException e) {
                // result is still null here, so a failure returns null and skips deliverResult.
                return result;
            }

            this.deliverResult(result, 0, 0);
            return result;
        }

        /**
         * Builds bookmark values for the given ids. Ids for which the loader yields nothing are
         * left out, so the result can be shorter than the input.
         */
        public static final class SegmentValuesLoadTask extends ContextTask<Long, Void, ContentValues[]> {
            public ScheduleLoader.Slot mapper;
            /**
             * An optional fixed time. When null, Instant.now() is read once per run.
             */
            public Instant clock;

            public SegmentValuesLoadTask(@NonNull Context context, @Nullable CancellationSignal signal) {
                super(context, signal);
            }

            @Nullable
            @Override
            public ContentValues[] doInBackground(@NonNull Long... params) {
                final Long[] idObjects = params;
                Stream idStream = Stream.of(idObjects);
                ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
                // Ids are unboxed before the context check, so a null element fails here even when
                // no context is available.
                final long[] ids = Operators.toLongArray(new ObjMapToLong<>(idStream.iterator(), toLong));

                final Context context = this.getContext();
                ContentValues[] result = null;
                if(context != null) {
                    final CancellationSignal signal = this.cancellationSignal;
                    final Instant clock = this.clock;
                    // The time value is taken once, so every id loaded in this run shares the same
                    // one.
                    final Instant now = clock == null ? Instant.now() : clock;
                    try {
                        LongStream idLongStream = LongStream.of(ids);
                        // EpisodeLoader is given this task, the context, the signal and the shared
                        // time, and maps each id to values or null.
                        EpisodeLoader loader = new EpisodeLoader(this, context, signal, now);
                        LongMapToObj valuesIterator = new LongMapToObj<>(idLongStream.iterator(), loader);
                        Predicate nonNull = Predicate.Util.notNull();
                        // Ids the loader maps to null are dropped here, which is why the result
                        // can be shorter than the input.
                        Iterator iterator = new ObjFilter<>(valuesIterator, nonNull);
                        ArrayList list = new ArrayList<>();
                        while (iterator.hasNext()) {
                            list.add(iterator.next());
                        }
                        int size = list.size();
                        if (size >= 2147483639L) {
                            throw new IllegalArgumentException("Stream size exceeds max array size");
                        }
                        Object[] buffer = new Object[0];
                        try {
                            buffer = Arrays.copyOf(buffer, size);
                        } catch (NoSuchMethodError e) {
                            Object[] grown = (Object[]) Array.newInstance(buffer.getClass().getComponentType(), size);
                            System.arraycopy(buffer, 0, grown, 0, Math.min(size, 0));
                            buffer = grown;
                        }
                        Object[] valuesArray = list.toArray(buffer);
                        ContentValues[] values = new ContentValues[size];
                        System.arraycopy(valuesArray, 0, values, 0, size);
                        result = values;
                    } catch (OperationCanceledException e) {
                        // Ignored
                    }

                    // deliverResult runs whenever a context exists, including after cancellation,
                    // when it receives null.
                    this.deliverResult(result);
                }
                // Null when there was no context or the load was cancelled.
                return result;
            }
        }

        /**
         * Mutable holder for one bookmark row. Fill in the fields, then call toContentValues.
         */
        public static final class SegmentBuilder {
            public @Nullable Instant dateAdded;
            public @Nullable Duration startOffset;
            public @Nullable String segmentTitle;
            public @Nullable String segmentArtist;
            public @Nullable String segmentAlbum;
            public @Nullable Uri segmentArtUri;
            public @Nullable String label;
            public @Nullable Integer year;
            public @Nullable String comments;
            public @Nullable Boolean newRelease;
            public @Nullable Integer archiveId;
            public @Nullable Integer episodeId;
            public @Nullable String showId;
            public @Nullable String showTitle;
            public @Nullable String showSubtitle;
            public @Nullable Instant datePublished;
            public @Nullable Uri sourceUrl;
            public @Nullable Uri segmentsUrl;
            public @Nullable Uri infoUrl;
            public @Nullable Uri episodeArtUrl;

            @NonNull
            public ContentValues toContentValues() {
                // dateAdded and datePublished are required. Without them no row is built and
                // IllegalStateException is thrown.
                if (this.dateAdded == null || this.datePublished == null) {
                    throw new IllegalStateException();
                }
                SegmentBookmarkColumns.values();
                // Room for up to twenty-one columns; the capacity only sizes the initial map.
                final ContentValues values = new ContentValues(21);
                // dateAdded is stored in epoch milliseconds, while datePublished below uses epoch
                // seconds, so the two columns use different units.
                values.put(SegmentBookmarkColumns.DATE_ADDED.columnName(), this.dateAdded.toEpochMilli());
                if (this.startOffset != null) {
                    // The offset is stored in milliseconds; for example, 2 min gives 120000.
                    values.put(SegmentBookmarkColumns.START_OFFSET.columnName(), this.startOffset.toMillis());
                }

                // Null fields are left out of the values rather than written as null.
                if (this.segmentTitle != null) {
                    values.put(SegmentBookmarkColumns.SEGMENT_TITLE.columnName(), this.segmentTitle);
                }
                if (this.segmentArtist != null) {
                    values.put(SegmentBookmarkColumns.SEGMENT_ARTIST.columnName(), this.segmentArtist);
                }
                if (this.segmentAlbum != null) {
                    values.put(SegmentBookmarkColumns.SEGMENT_ALBUM.columnName(), this.segmentAlbum);
                }
                if (this.segmentArtUri != null) {
                    // URIs are stored in their string form.
                    values.put(SegmentBookmarkColumns.SEGMENT_ART_URI.columnName(), this.segmentArtUri.toString());
                }
                if (this.label != null) {
                    values.put(SegmentBookmarkColumns.LABEL.columnName(), this.label);
                }
                if (this.year != null) {
                    values.put(SegmentBookmarkColumns.YEAR.columnName(), this.year);
                }
                if (this.comments != null) {
                    values.put(SegmentBookmarkColumns.COMMENTS.columnName(), this.comments);
                }
                if (this.newRelease != null) {
                    // The boolean is stored as is.
                    values.put(SegmentBookmarkColumns.NEW_RELEASE.columnName(), this.newRelease);
                }

                if (this.archiveId != null) {
                    values.put(SegmentBookmarkColumns.ARCHIVE_ID.columnName(), this.archiveId);
                }
                if (this.episodeId != null) {
                    values.put(SegmentBookmarkColumns.EPISODE_ID.columnName(), this.episodeId);
                }
                if (this.showId != null) {
                    values.put(SegmentBookmarkColumns.SHOW_ID.columnName(), this.showId);
                }
                if (this.showTitle != null) {
                    values.put(SegmentBookmarkColumns.SHOW_TITLE.columnName(), this.showTitle);
                }
                if (this.showSubtitle != null) {
                    values.put(SegmentBookmarkColumns.SHOW_SUBTITLE.columnName(), this.showSubtitle);
                }
                // datePublished is always written, because the check at the top guarantees it is
                // set.
                values.put(SegmentBookmarkColumns.DATE_PUBLISHED.columnName(), this.datePublished.getEpochSecond());
                if (this.segmentsUrl != null) {
                    values.put(SegmentBookmarkColumns.SEGMENTS_URL.columnName(), this.segmentsUrl.toString());
                }
                if (this.infoUrl != null) {
                    values.put(SegmentBookmarkColumns.INFO_URL.columnName(), this.infoUrl.toString());
                }
                if (this.episodeArtUrl != null) {
                    values.put(SegmentBookmarkColumns.EPISODE_ART_URL.columnName(), this.episodeArtUrl.toString());
                }
                if (this.sourceUrl != null) {
                    values.put(SegmentBookmarkColumns.SOURCE_URL.columnName(), this.sourceUrl.toString());
                }
                return values;
            }
        }
    }

    /**
     * Deletes entries by id and by ArchiveShowKey, and follows the same rules as
     * RemoveSegmentsTask through deleteEntryIds and deleteEntries.
     */
    public static final class LoadSegmentsTask extends ContextTask<Object, Void, LoadSegmentsTask.Result> {

        public static final int NO_FLAGS = 0;
        /**
         * Passed to deleteEntryIds and deleteEntries as includeSegments, so it decides whether
         * rows are read before deletion.
         */
        public boolean notifyOnChange = true;

        public LoadSegmentsTask(@NonNull Context context, @Nullable CancellationSignal signal, @Nullable ContentObserver observer) {
            super(context, signal, observer);
        }

        @Nullable
        @Override
        public Result doInBackground(@NonNull Object... params) {
            final Context context = this.getContext();
            // A missing context or an already cancelled signal ends the task before anything is
            // deleted.
            if (context == null || this.isCanceled()) {
                return null;
            }
            Result totals = null;

            Stream idStream = Stream.of(params).select(Long.class);
            ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
            // Long params become the ids for deleteEntryIds.
            final long[] ids = Operators.toLongArray(new ObjMapToLong<>(idStream.iterator(), toLong));
            // ArchiveShowKey params go to deleteEntries. Params of any other type are ignored.
            final ArchiveEpisodeLoader.ArchiveShowKey[] keys = (ArchiveEpisodeLoader.ArchiveShowKey[]) Stream.of(params)
                    .select(ArchiveEpisodeLoader.ArchiveShowKey.class)
                    .toArray(ArchiveEpisodeLoader.ArchiveShowKey[]::new);

            ContentResolver contentResolver = context.getContentResolver();
            try {
                // Deletions by id run before deletions by key. A failure in either returns null
                // without dispatching, even if earlier deletions already went through.
                Pair<Integer, List<ContentValues>> countAndIdSnapshot = ProviderBatchOps.deleteEntryIds(contentResolver, this.observer, this.cancellationSignal, this.notifyOnChange, ids);
                Pair<Integer, List<ContentValues>> countAndUriSnapshot = ProviderBatchOps.deleteEntries(contentResolver, this.observer, this.cancellationSignal, this.notifyOnChange, keys);
                // The summed count; for example, 1 row by id and 4 by key give 5.
                int totalCount = countAndIdSnapshot.first + countAndUriSnapshot.first;
                // The snapshot lists the rows deleted by id first, then those deleted by key.
                ContentValues[] totalSnapshot = (ContentValues[]) Stream.of(new List[]{countAndIdSnapshot.second, countAndUriSnapshot.second})
                        .flatMap(Stream::of)
                        .toArray(ContentValues[]::new);
                totals = new Result(totalCount, totalSnapshot);
            } catch (SQLException | RemoteException | OperationApplicationException | OperationCanceledException e) {
                // totals is still null, so any failure returns null without calling deliverResult.
                return totals;
            }

            this.deliverResult(totals, 0, 0);
            return totals;
        }

        /**
         * count is the summed count from both delete calls. values holds their concatenated
         * snapshots.
         */
        public static final class Result {
            public final int count;
            public final @NonNull ContentValues[] values;

            private Result(int count, @NonNull ContentValues[] values) {
                this.count = count;
                this.values = values;
            }
        }
    }

    /**
     * Returns null, not an empty result, when no values are given. Each entry is keyed by _ID, or
     * else its SHOW_ID is looked up. An entry with neither, or whose show id matches no bookmark,
     * is skipped without error. All operations run in one batch, so a failing operation throws
     * before any change notification is sent.
     */
    public static BatchResult applyEpisodeUpdates(ContentResolver contentResolver, ContentObserver contentObserver, CancellationSignal cancellationSignal, ContentValues... episodes) throws OperationApplicationException, RemoteException {
        ShowBookmarkColumns lastEpisodeDatePublished = ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED;
        ShowBookmarkColumns subscriptionHasNewEpisodes = ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES;
        ShowBookmarkColumns showId = ShowBookmarkColumns.SHOW_ID;
        ShowBookmarkColumns id = ShowBookmarkColumns._ID;

        if (episodes.length == 0) {
            return null;
        }

        String idColumnName = id.columnName();
        String showIdColumnName = showId.columnName();
        String subscriptionNewEpisodesColumnName = subscriptionHasNewEpisodes.columnName();
        String lastEpisodeDatePublishedColumnName = lastEpisodeDatePublished.columnName();

        // Flag updates and value updates are kept in separate lists so that the flags can be
        // placed first in the batch.
        List<ContentProviderOperation> insertUpdateEpisodeOps = new ArrayList<>(episodes.length);
        // Holds one value update for each usable entry.
        List<ContentProviderOperation> updateOps = new ArrayList<>(episodes.length);
        for (ContentValues cv : episodes) {
            Long maybeId = cv.getAsLong(idColumnName);
            final long episodeShowId;
            final ContentValues put;
            // _ID takes precedence over SHOW_ID. The id is removed from the copied values; when
            // _ID is present, SHOW_ID stays in them.
            if (maybeId != null) {
                episodeShowId = maybeId;
                // The copy leaves the caller's ContentValues unchanged.
                put = new ContentValues(cv);
                put.remove(idColumnName);
            } else {
                String showId1 = cv.getAsString(showIdColumnName);
                if (showId1 == null) {
                    continue;
                } else {
                    put = new ContentValues(cv);
                    // SHOW_ID is removed from this copy; it serves only to find the bookmark row.
                    put.remove(showIdColumnName);
                }

                // The show id is bound as the only argument.
                String seekIdSelection = String.format("%s = ?", showId.qualifiedName());
                String[] seekIdSelectionArgs = {
                        showId1,
                };

                Stream idColumns = Stream.of(new ShowBookmarkColumns[]{id});
                Function<ShowBookmarkColumns, String> qualifiedNameMapper = ShowBookmarkColumns::qualifiedName;
                String[] columns = (String[]) Stream.of(new ObjMap<>(idColumns.iterator(), qualifiedNameMapper))
                        .toArray(String[]::new);
                // Only the first matching bookmark row is used. A cancelled signal makes the query
                // throw OperationCanceledException rather than skip the entry.
                try (Cursor cursor = contentResolver.query(ShowBookmarks.CONTENT_URI, columns, seekIdSelection, seekIdSelectionArgs, null, cancellationSignal)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // Column 0 is the only projected column, the bookmark _ID.
                        episodeShowId = cursor.getLong(0);
                    } else {
                        // No matching bookmark, or no cursor, skips this entry.
                        continue;
                    }
                }
            }

            // An explicit SUBSCRIPTION_HAS_NEW_EPISODES value in the entry turns off this
            // automatic marking.
            if (!put.containsKey(subscriptionNewEpisodesColumnName)) {
                // Without an explicit flag, mark subscribed bookmarks as having new episodes
                // when their last known episode was published earlier than this one.
                Long lastDatePublished = put.getAsLong(lastEpisodeDatePublishedColumnName);
                if (lastDatePublished != null) {
                    // Example: an incoming date of 2000 flags a subscribed row whose stored date
                    // is 1500. It does not flag a row already at 2000, a row with no stored date,
                    // or a row already flagged.
                    String cr = String.format("%1$s = 1 AND %2$s = 0 AND %3$s IS NOT NULL AND %3$s < ?",
                            ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.qualifiedName(),
                            ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.qualifiedName(),
                            ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.qualifiedName()
                    );
                    String[] crArgs = {
                            Long.toString(lastDatePublished),
                    };
                    // The flag update writes only SUBSCRIPTION_HAS_NEW_EPISODES, set to true.
                    ContentValues update = new ContentValues(1);
                    update.put(ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName(), Boolean.TRUE);
                    // This goes into the list that runs first. The value update later writes the
                    // new LAST_EPISODE_DATE_PUBLISHED, and once that has run, the "< ?" test could
                    // no longer match.
                    insertUpdateEpisodeOps.add(ContentOperations.newUpdateOperation(update, episodeShowId, cr, crArgs));
                }
            }

            // Criteria derived from the values themselves narrow the update
            Stream keys = Stream.of(put.keySet());
            // Each remaining key is looked up in the values and turned into a criterion by
            // CriterionFactory. Keys it maps to null add nothing.
            ObjMap lookups = new ObjMap<>(keys.iterator(), new ContentValuesLookup(put));
            ObjMap criteria = new ObjMap<>(lookups, CriterionFactory.INSTANCE);
            List criteriaList = (List) Stream.of(new ObjFilter<>(criteria, Predicate.Util.notNull())).collect(Collectors.toList());

            // NullComparisonFormatter writes each criterion as one clause, and the clauses are
            // joined with AND.
            ObjMap selectionParts = new ObjMap<>(Stream.of(criteriaList).iterator(), NullComparisonFormatter.INSTANCE);
            String selection = CursorUtils.joinWithOperator("AND",
                    (String[]) Stream.of(selectionParts).toArray(String[]::new));

            // Arguments come from the same criteria list in the same order as the clauses. Null
            // arguments are dropped and the rest are turned into text.
            ObjMap argumentValues = new ObjMap<>(new LazyIterator<>(criteriaList), CriterionArgumentExtractor.INSTANCE);
            ObjFilter nonNullArguments = new ObjFilter<>(argumentValues, Predicate.Util.notNull());
            Function<Object, String> valueToString = String::valueOf;
            String[] selectionArgs = (String[]) Stream.of(new ObjMap<>(nonNullArguments, valueToString))
                    .toArray(String[]::new);

            // Empty selection and arguments become null, so the update has no extra WHERE clause.
            if (TextUtils.isEmpty(selection)) {
                selection = null;
            }
            if (selectionArgs.length == 0) {
                selectionArgs = null;
            }
            // The update targets the bookmark by its row id and is narrowed by the clauses built
            // from its own values.
            updateOps.add(ContentOperations.newUpdateOperation(put, episodeShowId, selection, selectionArgs));
        }

        // Execute batch
        Function<List, Stream> toStream = Stream::of;
        // Flag updates come first, then value updates. Both the notification and the result split
        // below depend on this order.
        ObjFlatMap allOperations = new ObjFlatMap(Stream.of(new List[]{insertUpdateEpisodeOps, updateOps}).iterator(), toStream);
        ArrayList<ContentProviderOperation> contentProviderOperationArrayList =
                new ArrayList<>((Collection<ContentProviderOperation>) Stream.of(allOperations).collect(Collectors.toList()));

        // One applyBatch call for flags and values together. A failure throws before any
        // notification.
        ContentProviderResult[] el1 = contentResolver.applyBatch("com.dalrato.wfmu.provider", contentProviderOperationArrayList);

        // Announce changes
        ObjZip changedUris = new ObjZip<>(Stream.of(el1).iterator(), new LazyIterator<>(contentProviderOperationArrayList), ChangedUriSelector.INSTANCE);
        // distinct means each changed uri is notified once, even when several operations touched
        // it.
        Stream uris = Stream.of(changedUris).withoutNulls().distinct();
        while (uris.iterator().hasNext()) {
            contentResolver.notifyChange((Uri) uris.iterator().next(), contentObserver);
        }

        // Results of the flag updates, and the distinct uris of the value updates
        long insertCount = insertUpdateEpisodeOps.size();
        // Skipping the flag results leaves only the value-update results. For example, 2 flag
        // operations and 3 value operations leave 3.
        ContentProviderResult[] results = (ContentProviderResult[]) Stream.of(el1)
                .skip(insertCount)
                .toArray(ProviderResultArrayFactory.INSTANCE);
        ObjZip resultUris = new ObjZip<>(Stream.of(el1).iterator(), new LazyIterator<>(contentProviderOperationArrayList), ResultOperationUriSelector.INSTANCE);
        // limit keeps only the flag updates' uris, the newly flagged shows, which
        // EpisodesNotifyTask passes to the notification.
        Uri[] updatedUris = (Uri[]) Stream.of(resultUris)
                .limit(insertCount)
                .withoutNulls()
                .distinct()
                .toArray(UriArrayFactory.INSTANCE);
        // Value-update results together with the uris of the newly flagged shows.
        return new BatchResult(results, updatedUris);
    }

    /**
     * Exactly one index updates that PlaylistEntries item uri. Several indexes update the table
     * uri through an IN list. No index leaves the update with no selection against the whole
     * table. The selection and selectionArgs passed in are always discarded.
     */
    public static int updateRecords(ContentResolver contentResolver, ContentValues cv, String selection, String[] selectionArgs, ContentObserver contentObserver, long... index) throws OperationApplicationException, RemoteException {
        // Exactly one index gives a boxed id for the item uri. Zero or several indexes leave it
        // null.
        Long id = index.length == 1 ? index[0] : null;

        Uri uri;
        if (id != null) {
            uri = ContentUris.withAppendedId(PlaylistEntries.CONTENT_URI, id);
        } else {
            uri = PlaylistEntries.CONTENT_URI;
        }

        // The given selection and arguments are not applied; several ids are selected by an IN list
        selection = null;
        selectionArgs = null;
        if (index.length > 1) {
            String idCriterion;
            if (index.length == 0) {
                idCriterion = null;
            } else {
                // The arguments below supply one value per index in index order, so the IN list
                // needs one placeholder per index. For example, indexes {4, 9} give the arguments
                // "4" and "9".
                idCriterion = String.format(
                        "%s IN (%s)",
                        PlaylistEntryColumns._ID.qualifiedName(),
                        TextUtils.join(", ", Stream.of(new ObjGenerate<>(QuestionMarkSupplier.INSTANCE)).limit(index.length).toArray()));
            }
            // The incoming selection is null at this point, so the joined result is just the id
            // criterion.
            selection =
                    CursorUtils.joinWithOperator(
                            "AND",
                            (String[]) Stream.concat(Stream.ofNullable(selection), Stream.ofNullable(idCriterion))
                                    .toArray(StringArrayFactory3.INSTANCE));

            LongStream ids = LongStream.of(index);
            LongFunction idToString = String::valueOf;
            // The args are just the index strings, in order.
            selectionArgs =
                    (String[]) Stream
                            .concat(Stream.ofNullable(selectionArgs), ids.mapToObj(idToString))
                            .toArray(SelectionArrayFactory.INSTANCE);
        }

        // The given values are written to every matched row.
        ContentProviderOperation cpo = ContentProviderOperation.newUpdate(uri)
                .withValues(cv)
                .withSelection(selection, selectionArgs)
                .build();

        ContentProviderResult[] batch = contentResolver.applyBatch("com.dalrato.wfmu.provider", new ArrayList<>(Collections.singleton(cpo)));

        // The batch holds a single operation, so its only result carries the provider's row count.
        int count = batch[0].count;
        // Observers are told only when at least one row changed. A single index notifies its item
        // uri; otherwise the table uri is notified.
        if (count > 0) {
            contentResolver.notifyChange(id != null ? ContentUris.withAppendedId(PlaylistEntries.CONTENT_URI, index[0]) : PlaylistEntries.CONTENT_URI, contentObserver);
        }

        // Returns the provider's updated row count.
        return count;
    }

    /**
     * Same as updateRecords, except that a single index targets and notifies a Playlists item uri.
     * With several indexes, the update goes to PlaylistEntries but Playlists is notified.
     */
    public static int updateRecordsOfType(ContentResolver contentResolver, ContentValues cv, String selection, String[] selectionArgs, ContentObserver contentObserver, long... index) throws OperationApplicationException, RemoteException {
        // One index targets a Playlists item uri. Several target the PlaylistEntries table.
        Long id = index.length == 1 ? index[0] : null;

        Uri uri;
        if (id != null) {
            uri = ContentUris.withAppendedId(Playlists.CONTENT_URI, id);
        } else {
            uri = PlaylistEntries.CONTENT_URI;
        }

        // The given selection and arguments are not applied; several ids are selected by an IN list
        selection = null;
        selectionArgs = null;
        if (index.length > 1) {
            String idCriterion;
            if (index.length == 0) {
                idCriterion = null;
            } else {
                idCriterion = String.format(
                        "%s IN (%s)",
                        PlaylistEntryColumns._ID.qualifiedName(),
                        TextUtils.join(", ", Stream.of(new ObjGenerate<>(QuestionMarkSupplier.INSTANCE)).limit(index.length).toArray()));
            }
            selection =
                    CursorUtils.joinWithOperator(
                            "AND",
                            (String[]) Stream.concat(Stream.ofNullable(selection), Stream.ofNullable(idCriterion))
                                    .toArray(SortOrderArrayFactory.INSTANCE));

            LongStream ids = LongStream.of(index);
            LongFunction idToString = String::valueOf;
            // The index strings come first, and the null original args add nothing, so the args
            // match the placeholders one to one.
            selectionArgs =
                    (String[]) Stream
                            .concat(ids.mapToObj(idToString), Stream.ofNullable(selectionArgs))
                            .toArray(StringArrayFactory2.INSTANCE);
        }

        ContentProviderOperation cpo = ContentProviderOperation.newUpdate(uri)
                .withValues(cv)
                .withSelection(selection, selectionArgs)
                .build();

        ContentProviderResult[] batch = contentResolver.applyBatch("com.dalrato.wfmu.provider", new ArrayList<>(Collections.singleton(cpo)));

        // The single operation's count.
        int count = batch[0].count;
        if (count > 0) {
            contentResolver.notifyChange(id != null ? ContentUris.withAppendedId(Playlists.CONTENT_URI, index[0]) : Playlists.CONTENT_URI, contentObserver);
        }

        return count;
    }

    /**
     * Null items, and items that map to no operation, are dropped. If nothing remains, the method
     * returns 0 without calling applyBatch.
     */
    public static int applyBatchCount(ContentResolver contentResolver, ContentObserver contentObserver, Object[] contentProviderOperations) throws OperationApplicationException, RemoteException {
        int count = 0;
        if (contentProviderOperations.length != 0) {
            Stream nonNullItems = Stream.of(contentProviderOperations).withoutNulls();
            // ShowDeleteOperationFactory maps each Long or String item to an operation. Items it
            // maps to null are dropped.
            ObjMap mapped = new ObjMap<>(nonNullItems.iterator(), ShowDeleteOperationFactory.INSTANCE);
            ObjFilter nonNullOperations = new ObjFilter<>(mapped, Predicate.Util.notNull());
            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<>((Collection<ContentProviderOperation>) Stream.of(nonNullOperations).collect(Collectors.toList()));

            if (!operations.isEmpty()) {
                // One applyBatch call for all operations. A failure throws before any count is
                // summed.
                Iterator el = Stream.of(contentResolver.applyBatch("com.dalrato.wfmu.provider", operations)).iterator();
                while (el.hasNext()) {
                    // ContentProviderResult.count is an Integer and is null for insert results.
                    // Every mapped operation must therefore report a count, or unboxing here
                    // throws.
                    count += ((ContentProviderResult) el.next()).count;
                }

                // Both history uris are notified together, and only when some row was affected.
                if (count > 0)
                {
                    contentResolver.notifyChange(ProviderContract.HistorySegments.CONTENT_URI, contentObserver);
                    contentResolver.notifyChange(ProviderContract.HistoryEpisodes.CONTENT_URI, contentObserver);
                }
            }
        }

        // Returns 0 for an empty array, when nothing mapped, or when no row was affected.
        return count;
    }

    /**
     * Returns null for an empty array; otherwise returns the batch results, one per operation that
     * was built. Values that map to no operation are left out before the batch runs. The batch
     * still runs if every value was left out.
     */
    public static ContentProviderResult[] insertBatch(ContentResolver contentResolver, ContentObserver contentObserver, ContentValues[] contentValues) throws OperationApplicationException, RemoteException {
        ContentProviderResult[] el = null;
        if (contentValues.length != 0)
        {
            String archiveBookmarkId = EpisodeBookmarkColumns._ID.columnName();
            String archiveId = EpisodeBookmarkColumns.ARCHIVE_ID.columnName();
            String episodeId = EpisodeBookmarkColumns.EPISODE_ID.columnName();

            Stream values = Stream.of(contentValues);
            // BookmarkBatchMapper gets the three column names and the resolver, and maps each
            // value to an operation or to null.
            ObjMap mapped = new ObjMap<>(values.iterator(), new BookmarkBatchMapper(archiveBookmarkId, archiveId, episodeId, contentResolver));
            ObjFilter nonNullOperations = new ObjFilter<>(mapped, Predicate.Util.notNull());
            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<>((Collection<ContentProviderOperation>) Stream.of(nonNullOperations).collect(Collectors.toList()));

            el = contentResolver.applyBatch("com.dalrato.wfmu.provider", operations);

            // Each result is paired with the operation at the same position. Null uris are dropped
            // before notifying.
            ObjZip insertedUris = new ObjZip<>(Stream.of(el).iterator(), new LazyIterator<>(operations), InsertResultUriSelector.INSTANCE);
            // distinct means each inserted uri is notified once.
            Stream uris = Stream.of(new ObjFilter<>(insertedUris, Predicate.Util.notNull())).distinct();
            while (uris.iterator().hasNext()) {
                contentResolver.notifyChange((Uri) uris.iterator().next(), contentObserver);
            }
        }

        // Null for an empty input array, otherwise the raw batch results.
        return el;
    }

    /**
     * Writes only the playback fields that actually differ from the stored playlist entry.
     * Observers are notified only when at least one row changed, and the archived-episode bookmark
     * is touched only when position or duration was supplied.
     */
    public static final class PlaybackUpdateTask extends ContextTask<PlaybackUpdateTask.Parameter, Void, Pair<PlaybackUpdateTask.Parameter, Boolean>> {

        public PlaybackUpdateTask(Context context, CancellationSignal cancellationSignal, ContentObserver contentObserver) {
            super(context, cancellationSignal, contentObserver);
        }

        @Override
        public Pair<Parameter, Boolean> doInBackground(Parameter... params) {
            // Only the first parameter is used; calling with an empty array throws
            // ArrayIndexOutOfBoundsException.
            final Parameter parameter = params[0];
            final Context context = getContext();
            if(context != null) {
                // At most four operations are added below; 6 is only the initial capacity.
                final ArrayList<ContentProviderOperation> operations = new ArrayList<>(6);

                final ContentResolver resolver = context.getContentResolver();
                // Every operation targets this one entry uri, so each count is 0 or 1.
                final Uri itemUri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, parameter.playlistEntryId);

                // detect media position change
                if (parameter.mediaPositionMillis != null) {
                    // "IS NOT" rather than "!=" makes a stored NULL count as different. An
                    // unchanged value matches no row and yields count 0, so it does not count as a
                    // playlist change. For example, a stored 42000 and a new 42000 give count 0,
                    // while a stored NULL and a new 42000 give count 1.
                    operations.add(ContentProviderOperation
                            .newUpdate(itemUri)
                            .withSelection(String.format("%s IS NOT ?", PlaylistEntryColumns.MEDIA_POSITION.columnName()),
                                    new String[] { String.valueOf(parameter.mediaPositionMillis) })
                            .withValue(PlaylistEntryColumns.MEDIA_POSITION.columnName(),
                                    parameter.mediaPositionMillis)
                            .build());
                }

                // Same change-only rule as for position: an equal stored duration updates nothing.
                if (parameter.mediaDurationMillis != null) {
                    operations.add(ContentProviderOperation
                            .newUpdate(itemUri)
                            .withValue(PlaylistEntryColumns.MEDIA_DURATION.columnName(),
                                    parameter.mediaDurationMillis)
                            .withSelection(String.format("%s IS NOT ?", PlaylistEntryColumns.MEDIA_DURATION.columnName()),
                                    new String[] { String.valueOf(parameter.mediaDurationMillis) })
                            .build());
                }

                // album art is not updated here
                PlaylistEntryColumns.ART_URI.columnName();

                // detect warning message change
                if (parameter.warningMessage != null) {
                    // The selection compares against the same text that is written, so re-sending
                    // an unchanged message matches no row.
                    final String columnName = PlaylistEntryColumns.WARNING_MESSAGE.columnName();
                    final String warningMessage = parameter.warningMessage.orElse(null);
                    operations.add(ContentProviderOperation
                            .newUpdate(itemUri)
                            .withValue(columnName, warningMessage)
                            .withSelection(String.format("%s IS NOT ?", columnName), new String[] { String.valueOf(warningMessage) })
                            .build());
                }

                // detect date played update
                if (parameter.touchDatePlayed) {
                    // The selection updates only an entry that was never played, or one that is
                    // not already the most recently played entry. Touching the same entry twice in
                    // a row therefore reports no change the second time. The subquery names the
                    // table literally, so it must match the provider's table name.
                    final long millis = Instant.now().toEpochMilli();
                    // DATE_PLAYED is set to the current time in epoch milliseconds.
                    operations.add(ContentProviderOperation
                            .newUpdate(itemUri)
                            .withValue(PlaylistEntryColumns.DATE_PLAYED.columnName(), millis)
                            .withSelection(String.format(
                                    "%1$s IS NULL OR %2$s != (SELECT %2$s FROM %3$s ORDER BY %1$s DESC LIMIT 1)",
                                    PlaylistEntryColumns.DATE_PLAYED.columnName(),
                                    PlaylistEntryColumns._ID.columnName(),
                                    "playlist_entries"),
                                    null)
                            .build());
                }

                // Once aborted, nothing is written and null is returned.
                if (!isCanceled()) {
                    // execute all operations
                    final ContentProviderResult[] results;
                    try {
                        // When every parameter field is null or false, the batch is empty and
                        // playlistChanged stays false. Any failure returns null, which
                        // onPostExecute ignores.
                        results = resolver.applyBatch("com.dalrato.wfmu.provider", operations);
                    } catch (SQLException | RemoteException | OperationApplicationException e) {
                        return null;
                    }

                    // A single operation that touched a row is enough to treat the entry as
                    // changed.
                    boolean playlistChanged = false;
                    // Results are checked in order, and the loop stops at the first positive
                    // count.
                    final Iterator<?> resultIterator = Stream.of(results).iterator();
                    while (resultIterator.hasNext()) {
                        if (((ContentProviderResult) resultIterator.next()).count > 0) {
                            playlistChanged = true;
                            break;
                        }
                    }

                    if(playlistChanged) {
                        // update playlist item uri
                        resolver.notifyChange(itemUri, observer);

                        // only bookmark and broadcast if position or duration has changed
                        if(parameter.mediaPositionMillis != null || parameter.mediaDurationMillis != null) {
                            // find an existing showBookmark or insert a new one
                            final Long result;
                            try {
                                // Runs after the batch has already applied. A failure or
                                // cancellation here returns null even though the entry update is
                                // already stored.
                                result = findOrInsertBookmark(resolver, parameter.playlistEntryId);
                            } catch (SQLException | OperationCanceledException e) {
                                return null;
                            }

                            // Null means no bookmark row was inserted or updated. -1 means an
                            // existing row was updated without a known id, so the whole
                            // archived-episodes URI is notified instead of a single row.
                            if (result != null) {
                                final Uri baseUri = ProviderContract.ArchivedEpisodes.CONTENT_URI;
                                final Uri uri = result != -1L
                                        ? ContentUris.withAppendedId(baseUri, result)
                                        : baseUri;
                                resolver.notifyChange(uri, observer);
                            }
                        }
                    }

                    // Null is returned on abort, on failure or with no context; a Pair is returned
                    // otherwise, even when nothing changed.
                    return Pair.create(parameter, playlistChanged);
                }
            }
            // Reached without a context, or when cancelled before the batch.
            return null;
        }

        @Override
        public void onPostExecute(Pair<Parameter, Boolean> result) {
            super.onPostExecute(result);
            if (result != null) {
                final Parameter parameter = result.first; // ignored

            }
        }

        /**
         * Reads the entry's archive id, episode id, show id and completion state, then inserts an
         * archived-episode row. If that insert hits a constraint, only the completion flag is
         * updated, and only when it differs. Returns the new row id, -1 when exactly one existing
         * row was updated, or null otherwise. Exceptions from the query, including cancellation,
         * propagate to the caller.
         */
        public final Long findOrInsertBookmark(
                ContentResolver resolver,
                long playlistEntryId) {
            Long showBookmarkId;
            final Integer archiveId;
            final Integer episodeId;
            final String showId;
            final boolean complete;

            // Matches only entries whose three ids are non-null and whose show has a row in
            // show_bookmarks. The qualified names make the subquery compare show_bookmarks' show
            // id with the playlist entry's show id, not with itself.
            final String selection = String.format("%1$s = ? AND %2$s IS NOT NULL AND %3$s IS NOT NULL AND %4$s IS NOT NULL AND EXISTS (SELECT %5$s FROM %6$s WHERE %7$s = %8$s)",
                            PlaylistEntryColumns._ID.qualifiedName(),
                            PlaylistEntryColumns.ARCHIVE_ID.qualifiedName(),
                            PlaylistEntryColumns.EPISODE_ID.qualifiedName(),
                            PlaylistEntryColumns.SHOW_ID.qualifiedName(),
                            ShowBookmarkColumns.SHOW_ID.columnName(),
                            "show_bookmarks",
                            ShowBookmarkColumns.SHOW_ID.qualifiedName(),
                            PlaylistEntryColumns.SHOW_ID.qualifiedName());
            // The entry id is the only bound argument; the rest of the selection is column names.
            final String[] selectionArgs = new String[] { String.valueOf(playlistEntryId) };

            // Position and duration are read only to work out completion and are not stored.
            final Stream<PlaylistEntryColumns> projectionColumns = Stream.of(
                    PlaylistEntryColumns.ARCHIVE_ID,
                    PlaylistEntryColumns.EPISODE_ID,

                    // completion columns
                    PlaylistEntryColumns.MEDIA_POSITION,
                    PlaylistEntryColumns.MEDIA_DURATION,
                    PlaylistEntryColumns.SHOW_ID);
            final Function<PlaylistEntryColumns, String> toQualifiedName = PlaylistEntryColumns::qualifiedName;
            final Iterator<String> projectionNames = new ObjMap<>(projectionColumns.iterator(), toQualifiedName);
            final ArrayList<String> projectionList = new ArrayList<>();
            while (projectionNames.hasNext()) {
                projectionList.add(projectionNames.next());
            }
            // Columns are read back by name below, so their order here does not matter.
            final String[] projection = projectionList.toArray(new String[0]);

            // Uses the task's cancellationSignal, so a cancelled task makes this query throw.
            try (Cursor cursor = resolver.query(
                    ProviderContract.PlaylistEntries.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    cancellationSignal)) {

                // The selection is on the entry id, so only the first row is read.
                if(cursor != null && cursor.moveToFirst()) {
                    // read columns
                    archiveId = CursorUtils.getIntOrNullByName(cursor, PlaylistEntryColumns.ARCHIVE_ID.columnName());
                    episodeId = CursorUtils.getIntOrNullByName(cursor, PlaylistEntryColumns.EPISODE_ID.columnName());
                    showId = CursorUtils.getStringOrNullByName(cursor, PlaylistEntryColumns.SHOW_ID.columnName());

                    // read completion data
                    final Long mediaPosMs = CursorUtils.getLongOrNullByName(cursor, PlaylistEntryColumns.MEDIA_POSITION.columnName());
                    final Long mediaDurationMs = CursorUtils.getLongOrNullByName(cursor, PlaylistEntryColumns.MEDIA_DURATION.columnName());
                    // A missing position or duration counts as not complete.
                    complete = mediaPosMs != null && mediaDurationMs != null && PlaylistEntryItem.isCompleted(mediaPosMs, mediaDurationMs);
                }
                else {
                    // Playlist entry not found or not mapped to an archived item
                    archiveId = episodeId = null;
                    showId = null;
                    complete = false;
                }
            }

            // Nothing is written unless hasBothIds accepts the pair; otherwise null is returned.
            if(ProviderBatchOps.hasBothIds(archiveId, episodeId)) {
                // insert values
                final ContentValues values = new ContentValues(4);
                values.put(ArchivedEpisodeColumns.ARCHIVE_ID.columnName(), archiveId);
                values.put(ArchivedEpisodeColumns.EPISODE_ID.columnName(), episodeId);
                values.put(ArchivedEpisodeColumns.SHOW_ID.columnName(), showId);
                final String completedColName = ArchivedEpisodeColumns.MEDIA_COMPLETED.columnName();
                // The boolean is stored as 1 or 0, which is what the "= 1" checks in the update
                // selection rely on.
                values.put(completedColName, complete);

                try {
                    // The plain insert is tried first. The constraint exception path handles a row
                    // that already exists.
                    final Uri result = resolver.insert(ProviderContract.ArchivedEpisodes.CONTENT_URI, values);
                    if(result != null) {
                        // The new row id is taken from the last path segment of the returned URI.
                        showBookmarkId = ContentUris.parseId(result);
                    }
                    else {
                        showBookmarkId = null;
                    }
                } catch (SQLiteConstraintException sqlEx) {
                    // bookmark already exists; do an update statement
                    // keep the completion column; remove all other keys
                    final Iterator<String> keys = new LazyIterator<>(new ArrayList<>(values.keySet()));
                    // The walk runs over a copy of the key set, so keys can be removed from values
                    // along the way. Only MEDIA_COMPLETED stays.
                    final Iterator<String> it = new ObjFilter<>(keys,
                            Predicate.Util.negate(new StringEqualityPredicate(completedColName)));

                    // exclude these values in the update statement
                    while (it.hasNext())
                        values.remove(it.next());

                    // only update a record whose archive and episode ids match
                    // and whose stored completion state differs from the new one
                    final String selectiony = String.format(
                            "%1$s = ? AND %2$s = ? AND " +
                                    (complete ? "(%3$s IS NULL OR %3$s != 1)" : "%3$s = 1"),
                            ArchivedEpisodeColumns.ARCHIVE_ID.qualifiedName(),
                            ArchivedEpisodeColumns.EPISODE_ID.qualifiedName(),
                            ArchivedEpisodeColumns.MEDIA_COMPLETED.qualifiedName()
                    );

                    // Ids are written as decimal text for binding.
                    final IntFunction toText = Integer::toString;
                    // The argument order, archive id then episode id, must match placeholders %1$s
                    // and %2$s.
                    final Iterator<String> idTexts = new IntMapToObj<>(IntStream.of(archiveId, episodeId).iterator(), toText);
                    final ArrayList<String> idTextList = new ArrayList<>();
                    while (idTexts.hasNext()) {
                        idTextList.add(idTexts.next());
                    }
                    final String[] selectiony2 = idTextList.toArray(new String[0]);
                    // With complete true, rows whose flag is NULL or 0 are updated; with complete
                    // false, only rows whose flag is 1. A row already in the requested state
                    // updates 0 rows, so null is returned and no notification follows.
                    final int updateStored = resolver.update(
                            ProviderContract.ArchivedEpisodes.CONTENT_URI,
                            values,
                            selectiony,
                            selectiony2);

                    // Zero rows, or more than one, both return null.
                    if (updateStored == 1) {
                        // assume constraint exception was triggered by selection condition (not dupe)
                        showBookmarkId = -1L;
                    } else {
                        showBookmarkId = null;
                    }
                }
            }
            else {
                showBookmarkId = null;
            }

            // The new row id, -1, or null.
            return showBookmarkId;
        }

        /**
         * A null field, or a false touchDatePlayed, means the related column is left alone.
         * playlistEntryId is fixed at construction.
         */
        public static final class Parameter {
            /**
             * In milliseconds. It is also bound as text in the change-only selection.
             */
            public Long mediaPositionMillis;
            public Long mediaDurationMillis;
            /**
             * Null leaves the warning column alone. An empty Optional writes null to it.
             */
            public Optional<String> warningMessage;
            /**
             * True adds the DATE_PLAYED update.
             */
            public boolean touchDatePlayed;
            public final long playlistEntryId;

            public Parameter(long playlistEntryId) {
                this.playlistEntryId = playlistEntryId;
            }

            @Override
            public String toString() {
                // artPictureUri and the callback are printed as a literal null; they are not
                // fields of this class.
                return "Parameter{" +
                        "playlistEntryId=" + playlistEntryId +
                        ", mediaPositionMillis=" + mediaPositionMillis +
                        ", mediaDurationMillis=" + mediaDurationMillis +
                        ", artPictureUri=" + null +
                        ", warningMessage=" + warningMessage +
                        ", touchDatePlayed=" + touchDatePlayed +
                        ", onResolverOperationsAppliedCallback=" + null +
                        '}';
            }

            /**
             * Setters return the builder so they can be chained. The Parameter is created at
             * construction and filled in place.
             */
            public static final class Builder {
                public final Parameter parameter;

                public Builder(long playlistEntryId) {
                    this.parameter = new Parameter(playlistEntryId);
                }

                public Builder setMediaPositionMillis(long aLong) {
                    // Stored boxed, so the task sees the position as supplied.
                    this.parameter.mediaPositionMillis = aLong;
                    return this;
                }

                public Builder setWarningMessage(String warningMessage) {
                    this.parameter.warningMessage = Optional.ofNullable(null);
                    return this;
                }
            }
        }

        /**
         * The entry and position a playback update starts from.
         */
        public static final class State {
            public static final class Builder {
                /**
                 * Boxed, so an entry can be left unset as null.
                 */
                public Long entry;
                public long position;

                public Builder setEntry(Long entry) {
                    this.entry = entry;
                    return this;
                }

                public Builder setPosition(long position) {
                    this.position = position;
                    return this;
                }
            }
        }

        /**
         * The playback fields one update writes. Long.MIN_VALUE as position marks a finished
         * entry.
         */
        public static final class Update {
            public long position;
            public long duration;
            public boolean datePlayed;
            public Optional<String> artUri;

            /**
             * An update still waiting to be applied.
             */
            public static final class Pending {
                /**
                 * Holds a reference to the Update, not a copy.
                 */
                public final Update record;

                public Pending(Update record) {
                    this.record = record;
                }
            }

            /**
             * The values of an update being filled in.
             */
            public static final class Values {
                public final Update update;

                public Values(Update update) {
                    this.update = update;
                }

                /**
                 * Writes straight into the shared Update.
                 */
                public void setPosition(long position) {
                    this.update.position = position;
                }
            }
        }

        public interface Listener {
            /**
             * Told when the task has finished, with its result.
             */
            interface Done {
                void onDone(Pair<Parameter, Boolean> result);
            }
        }

        public static final class Timing {
            /**
             * Receives a new position value.
             */
            public interface Listener {
                void update(long value);
            }
        }
    }

    /**
     * Loads playlist entries as ContentValues. offset and count are not used in the query; they
     * are passed along unchanged with the result message. A null projection or sortOrder is passed
     * straight to the query.
     */
    public static class ListLoadTask extends ContextTask<Long, Void, ArrayList<ContentValues>> {

        public static final int ZERO_VALUE = 0;

        public int offset;
        public int count;
        public String[] projection;
        public String sortOrder;
        /**
         * The column the ids are matched against; the constructor sets it to the entry _ID.
         */
        public PlaylistEntryColumns idColumn;

        public ListLoadTask(Context context, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);
            this.idColumn = PlaylistEntryColumns._ID;
        }

        @Override
        public ArrayList<ContentValues> doInBackground(Long... ids) {
            ArrayList<ContentValues> list = null;
            final Context context;
            if((context = getContext()) != null) {
                // drop null ids and unbox the rest
                final Stream<Long> nonNullIds = Stream.of(ids).withoutNulls();
                final ToLongFunction<Long> toLong = Long::longValue;
                final long[] idValues = Operators.toLongArray(new ObjMapToLong<>(nonNullIds.iterator(), toLong));

                // build item selections
                final String selection;
                // With no ids, or only null ids, there is no filter, so every playlist entry is
                // loaded.
                if (idValues.length == 0) {
                    selection = null;
                } else {
                    // one placeholder per id
                    final Iterator<String> placeholders =
                            new ObjLimit<>(new ObjGenerate<String>(() -> "?"), (long) idValues.length);
                    // One placeholder per id: three ids give "<qualified id> IN (?, ?, ?)".
                    selection = String.format("%s IN (%s)",
                            idColumn.qualifiedName(),
                            TextUtils.join(", ", Stream.of(placeholders).toArray()));
                }

                // build selection arguments
                final String[] selectionArgs;
                if (idValues.length == 0) {
                    selectionArgs = null;
                } else {
                    final LongFunction toText = String::valueOf;
                    // Arguments are built in the same order as the ids, one per placeholder.
                    final Iterator<String> idTexts = new LongMapToObj<>(LongStream.of(idValues).iterator(), toText);
                    final ArrayList<String> args = new ArrayList<>();
                    while (idTexts.hasNext()) {
                        args.add(idTexts.next());
                    }
                    selectionArgs = args.toArray(new String[0]);
                }

                // Cancellation is swallowed, so a cancelled load returns null without sending a
                // message.
                try(Cursor cursor = context.getContentResolver().query(
                        ProviderContract.PlaylistEntries.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder,
                        cancellationSignal)) {
                    if (cursor != null) {
                        list = CursorUtils.cursorToContentValuesList(cursor, null);
                        // The returned Message is not used here.
                        buildMessage(list);
                    }
                }
                catch (OperationCanceledException ignored) {}
            }
            // Null when there is no context, no cursor, or the query was cancelled.
            return list;
        }

        public Message buildMessage(ArrayList<ContentValues> originalResult) {
            // offset and count are passed to deliverResult unchanged.
            return deliverResult(originalResult, offset, count);
        }
    }

    /**
     * Inserts the given rows through applyBatchForUris and reports the resulting uris together
     * with extras.
     */
    public static final class ShowInsertTask extends ContextTask<ContentValues, Void, Uri[]> {
        public static final int DEFAULT_MODE = 0;

        /**
         * Pairs the uris with the extras set on the task.
         */
        public static final class InsertResult {
            public final Uri[] uris;
            public final Parcelable state;

            public InsertResult(Uri[] uris, Parcelable state) {
                this.uris = uris;
                this.state = state;
            }
        }

        /**
         * Handed back unchanged inside InsertResult.
         */
        public Parcelable extras;

        public ShowInsertTask(Context context, CancellationSignal cancellationSignal, ContentObserver contentObserver) {
            super(context, cancellationSignal, null);
        }


        /**
         * A null dateCreated is replaced by Instant.now().
         */
        public static ContentValues buildShowValues(String title, Instant dateCreated, boolean autoDownload) {
            // Three columns: the title, the creation time and the auto-download flag.
            final ContentValues out = new ContentValues(3);
            // The creation time is stored in epoch seconds; for example, 1.5 s after the epoch is
            // stored as 1.
            final Instant instant = dateCreated == null ? Instant.now() : dateCreated;
            out.put(PlaylistColumns.TITLE.columnName(), title);
            out.put(PlaylistColumns.DATE_CREATED.columnName(), instant.getEpochSecond());
            out.put(PlaylistColumns.AUTO_DOWNLOAD.columnName(), autoDownload);
            return out;
        }

        @Override
        public Uri[] doInBackground(ContentValues... params) {
            final Context context;
            Uri[] uris = null;
            if((context = getContext()) != null) {
                // An aborted task inserts nothing, sends no message and returns null.
                if(!isCanceled()) {
                    try {
                        final ContentResolver resolver = context.getContentResolver();
                        final Iterable<ContentValues> it = Arrays.asList(params);
                        // applyBatchForUris builds operations with DeleteOperationFactory and
                        // notifies each non-null result uri while collecting it.
                        uris = applyBatchForUris(resolver, observer, it);
                    } catch (SQLException | RemoteException | OperationApplicationException exception) {
                        // Failed.
                        return uris;
                    }
                    // The message is sent only after a successful batch; a failed batch returns
                    // null without one.
                    deliverResult(new InsertResult(uris, extras), 0, 0);
                }
            }
            return uris;
        }
    }

    /**
     * Deletes the playlist entries with the given ids and reports those ids. Null ids are dropped.
     * Delete failures and cancellation are swallowed, so the task returns null and sends no
     * message.
     */
    public static final class BookmarkLookupTask extends ContextTask<Long, Void, BookmarkLookupTask.LookupResult> {

        public BookmarkLookupTask(Context context, ContentObserver contentObserver, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal, contentObserver);
        }

        @Override
        public BookmarkLookupTask.LookupResult doInBackground(Long... params) {
            final Context context = getContext();
            BookmarkLookupTask.LookupResult result = null;
            if (context != null) {
                // drop null ids and unbox the rest
                final Stream<Long> nonNullIds = Stream.of(params).withoutNulls();
                final ToLongFunction<Long> toLong = Long::longValue;
                final long[] playlistEntryIds = Operators.toLongArray(new ObjMapToLong<>(nonNullIds.iterator(), toLong));

                final LongStream idStream = LongStream.of(playlistEntryIds);
                // A single zero id rejects the whole call with IllegalArgumentException before
                // anything is deleted.
                boolean hasZeroId = false;
                // The scan stops at the first zero.
                while (idStream.iterator().hasNext()) {
                    if (idStream.iterator().nextLong() == 0L) {
                        hasZeroId = true;
                        break;
                    }
                }

                if(!hasZeroId) {
                    try {
                        // deletePlaylistEntriesByIds treats these ids as playlist ids. It reads
                        // their entries, deletes the playlists, and removes the entries' downloads
                        // and files.
                        final int deleteCount = deletePlaylistEntriesByIds(context, observer, cancellationSignal, null, null, playlistEntryIds);
                        // The reported ids are the non-null ids in the order given.
                        result = new LookupResult(playlistEntryIds, deleteCount);
                        deliverResult(result, 0, 0);
                    } catch (SQLException | RemoteException | OperationApplicationException | OperationCanceledException ignored) {
                    }
                }
                else {
                    // argument array contains a zero ID value
                    throw new IllegalArgumentException();
                }
            }
            // Null without a context or after a swallowed failure.
            return result;
        }

        public static final class LookupResult {
            public final long[] ids;
            public LookupResult(long[] ids, int rowsAffected) {
                this.ids = ids;
            }
        }
    }
}
