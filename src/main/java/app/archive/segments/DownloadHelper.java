package app.archive.segments;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import app.feed2.ArchiveEpisodeLoader;
import app.util2.CursorUtils;
import data.provider.EpisodeBookmarkColumns;
import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;
import data.provider.SegmentColumns;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class DownloadHelper {
  /**
   * Appends one segment after the last one of playlistEntryId and returns the inserted row's URI.
   * The order lookup and the insert are separate calls. Failures from applyBatch propagate as
   * OperationApplicationException or RemoteException.
   */
  public static Uri insertAtEnd(ContentResolver contentResolver,
                                final long playlistEntryId,
                                jf.b_2 startOffset,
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
    final v1.u_2 projectionColumnStream = v1.u_2.l0(projectionColumns).z0();
    final w1.i_2<SegmentColumns, String> qualifiedNameMapper = SegmentColumns::qualifiedName;
    final z1.a0_2 projectionIterator = new z1.a0_2<>(projectionColumnStream.b, qualifiedNameMapper);
    final ArrayList projectionList = new ArrayList<>();
    while (projectionIterator.hasNext()) {
      projectionList.add(projectionIterator.next());
    }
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
      final Object[] resized = (Object[]) u1.a.D(projectionTemplate, projectionSize);
      // The template starts empty, so Math.min(size, 0) is always 0 and this copy moves nothing.
      // The resized array only serves as the toArray target.
      System.arraycopy(projectionTemplate, 0, resized, 0, Math.min(projectionSize, 0));
      projectionTemplate = resized;
    }
    // The template already has exactly projectionSize slots, so toArray fills it in place and
    // keeps list order.
    final Object[] projectionObjects = projectionList.toArray(projectionTemplate);
    final String[] projection = new String[projectionSize];
    System.arraycopy(projectionObjects, 0, projection, 0, projectionSize);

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

    long lastItemOrder;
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
      final int sortOrderIndex = cursor.getColumnIndexOrThrow(SegmentColumns.SORT_ORDER.columnName());
      boolean hasItem = cursor.moveToFirst();
      // New segments go one past the current maximum. A last sort order of 4 gives 5, and an entry
      // with no segments yet starts at 0.
      lastItemOrder = hasItem? cursor.getLong(sortOrderIndex) + 1 : 0; // Add an offset of 1 to be at the end
    }

    // Seven is only an initial capacity hint; at most seven columns are put below.
    final ContentValues values = new ContentValues(7);
    values.put(SegmentColumns.PLAYLIST_ENTRY_ID.columnName(), playlistEntryId);
    values.put(SegmentColumns.SORT_ORDER.columnName(), lastItemOrder);

    // A null startOffset leaves that column out of the insert instead of writing null.
    if (startOffset != null) {
      values.put(SegmentColumns.START_OFFSET.columnName(), startOffset.C());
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
    final y1.b_2 insertValuesIterator = new y1.b_2<>(allInsertValues);
    final z1.a0_2 insertOpsIterator = new z1.a0_2<>(insertValuesIterator, InsertOperationFactory.INSTANCE);
    final ArrayList insertOps = new ArrayList<>();
    while (insertOpsIterator.hasNext()) {
      insertOps.add(insertOpsIterator.next());
    }
    // Insert the values
    final v1.u_2 applyResult = v1.u_2.l0(contentResolver.applyBatch(
        "com.dalrato.wfmu.provider",
        new ArrayList<>(insertOps)));

    final z1.a0_2 resultUris = new z1.a0_2<>(applyResult.b, ResultUriExtractor2.INSTANCE);
    final z1.u_2 nonNullUris = new z1.u_2<>(resultUris, new w1.z_2());
    final z1.e0_2 insertedItemUris = new z1.e0_2<>(
        nonNullUris,
        new ObserverNotifier(contentResolver, notifyChangeForComposeOperations));
    final ArrayList insertedUriList = new ArrayList<>();
    while (insertedItemUris.hasNext()) {
      insertedUriList.add(insertedItemUris.next());
    }
    final int uriCount = insertedUriList.size();
    if (uriCount >= 2147483639L) {
      throw new IllegalArgumentException("Stream size exceeds max array size");
    }
    Object[] uriTemplate = new Object[0];
    try {
      uriTemplate = Arrays.copyOf(uriTemplate, uriCount);
    } catch (NoSuchMethodError e) {
      final Object[] resized = (Object[]) u1.a.D(uriTemplate, uriCount);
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
    final List<ContentValues> segments;
    if (includeSegments) {
      final z1.x_2 questionMarks = new z1.x_2<>(QuestionMarkStringSupplier.INSTANCE);
      final long maxSize = archiveShowItemIds.length;
      if (maxSize < 0L) {
        throw new IllegalArgumentException("maxSize cannot be negative");
      }
      final v1.u_2 questionMarkStream;
      if (maxSize == 0L) {
        questionMarkStream = v1.u_2.x();
      } else {
        questionMarkStream = new v1.u_2<>(null, new z1.z_2<>(questionMarks, maxSize));
      }
      // The IN list has one entry per id, and the ids are bound as strings in array order. For
      // example, ids 4 and 9 give the args "4" and "9".
      final String selection = String.format(
          "%s IN (%s)",
          EpisodeBookmarkColumns._ID.qualifiedName(),
          TextUtils.join(", ", questionMarkStream.w0()));
      final w1.u_2 toStringMapper = String::valueOf;
      final y1.f_2 idIterator = v1.o_2.B(archiveShowItemIds).b;
      final Iterator argIterator = new z1.n_2<>(idIterator, toStringMapper);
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
        final Object[] resized = (Object[]) u1.a.D(argTemplate, argCount);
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
          segments = CursorUtils.cursorToContentValuesList(segmentsCursor, null);
        }
      }
    } else {
      segments = Collections.emptyList();
    }
    final y1.f_2 entryIds = v1.o_2.B(archiveShowItemIds).b;
    final Iterator deleteOpsIterator = new z1.n_2<>(entryIds, EntryIdMapper.INSTANCE);
    // Then, delete the entries themselves
    final v1.a toList = v1.g_2.b();
    final Object deleteOpsContainer = ((v1.g_2.g_3) toList).a.get();
    while (deleteOpsIterator.hasNext()) {
      final Object deleteOp = deleteOpsIterator.next();
      ((v1.g_2.g_3) toList).b.a(deleteOpsContainer, deleteOp);
    }
    // A null finisher means the collected container is already the final collection handed to
    // applyBatch.
    final w1.i_2 finisher = ((v1.g_2.g_3) toList).c;
    final Collection deleteOps =
        (Collection) (finisher != null ? finisher.apply(deleteOpsContainer) : deleteOpsContainer);
    // The delete operations are all sent in a single applyBatch call, and the counts are read from
    // its results.
    int numDeleted = 0;
    final Iterator segmentDeleteResult = v1.u_2.l0(contentResolver.applyBatch(
        "com.dalrato.wfmu.provider",
        new ArrayList<>(deleteOps))).b;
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
      final z1.x_2 selections = new z1.x_2<>(EpisodeSelectionSupplier.INSTANCE);
      final long maxSize = archiveShowItemUris.length;
      if (maxSize < 0L) {
        throw new IllegalArgumentException("maxSize cannot be negative");
      }
      final v1.u_2 selectionStream;
      if (maxSize == 0L) {
        selectionStream = v1.u_2.x();
      } else {
        selectionStream = new v1.u_2<>(null, new z1.z_2<>(selections, maxSize));
      }
      // The clauses come from the keys and are joined with OR. The selection args come from the
      // same keys in the same order, so each clause's placeholders line up with its args.
      // Reordering either side would bind values to the wrong clause.
      final String selection = CursorUtils.joinNonEmpty(
          "OR",
          (String[]) selectionStream.x0(ArgumentArrayFactory3.INSTANCE));
      final v1.u_2 keyStream = v1.u_2.l0(archiveShowItemUris);
      final z1.a0_2 idPairs = new z1.a0_2<>(keyStream.b, IdPairMapper.INSTANCE);
      final Iterator argIterator = new z1.w_2<>(idPairs, NonNullOperation.INSTANCE);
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
        final Object[] resized = (Object[]) u1.a.D(argTemplate, argCount);
        System.arraycopy(argTemplate, 0, resized, 0, Math.min(argCount, 0));
        argTemplate = resized;
      }
      final Object[] argObjects = argList.toArray(argTemplate);
      final String[] selectionArgs = new String[argCount];
      System.arraycopy(argObjects, 0, selectionArgs, 0, argCount);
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
    final v1.u_2 showKeyStream = v1.u_2.l0(archiveShowItemUris);
    final Iterator allShowEntryDeleteOps =
        new z1.a0_2<>(showKeyStream.b, EpisodeDeleteFunction.INSTANCE);
    // Then, delete the entries themselves
    final v1.a toList = v1.g_2.b();
    final Object deleteOpsContainer = ((v1.g_2.g_3) toList).a.get();
    while (allShowEntryDeleteOps.hasNext()) {
      final Object deleteOp = allShowEntryDeleteOps.next();
      ((v1.g_2.g_3) toList).b.a(deleteOpsContainer, deleteOp);
    }
    final w1.i_2 finisher = ((v1.g_2.g_3) toList).c;
    final Collection deleteOps =
        (Collection) (finisher != null ? finisher.apply(deleteOpsContainer) : deleteOpsContainer);
    int numDeleted = 0;
    final Iterator segmentDeleteResult = v1.u_2.l0(contentResolver.applyBatch(
        "com.dalrato.wfmu.provider",
        new ArrayList<>(deleteOps))).b;
    while (segmentDeleteResult.hasNext()) {
      numDeleted += ((ContentProviderResult) segmentDeleteResult.next()).count.intValue();
    }
    if (numDeleted > 0) {
      contentResolver.notifyChange(
          ProviderContract.EpisodeBookmarks.CONTENT_URI,
          segmentsNotifyChangeForDeleteOperations);
    }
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
    if (archiveShowItemIds.length == 0) {
      return Pair.create(0, Collections.emptyList());
    }
    final List<ContentValues> segments;
    if (includeSegments) {
      final z1.x_2 questionMarks = new z1.x_2<>(QuestionMarkSupplier2.INSTANCE);
      final long maxSize = archiveShowItemIds.length;
      if (maxSize < 0L) {
        throw new IllegalArgumentException("maxSize cannot be negative");
      }
      final v1.u_2 questionMarkStream;
      if (maxSize == 0L) {
        questionMarkStream = v1.u_2.x();
      } else {
        questionMarkStream = new v1.u_2<>(null, new z1.z_2<>(questionMarks, maxSize));
      }
      final String selection = String.format(
          "%s IN (%s)",
          SegmentBookmarkColumns._ID.qualifiedName(),
          TextUtils.join(", ", questionMarkStream.w0()));
      final w1.u_2 toStringMapper = String::valueOf;
      final y1.f_2 idIterator = v1.o_2.B(archiveShowItemIds).b;
      final Iterator argIterator = new z1.n_2<>(idIterator, toStringMapper);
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
        final Object[] resized = (Object[]) u1.a.D(argTemplate, argCount);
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
    final y1.f_2 recordIds = v1.o_2.B(archiveShowItemIds).b;
    final Iterator deleteOpsIterator = new z1.n_2<>(recordIds, DeleteArchiveOperationFactory.INSTANCE);
    // Then, delete the entries themselves
    final v1.a toList = v1.g_2.b();
    final Object deleteOpsContainer = ((v1.g_2.g_3) toList).a.get();
    while (deleteOpsIterator.hasNext()) {
      final Object deleteOp = deleteOpsIterator.next();
      ((v1.g_2.g_3) toList).b.a(deleteOpsContainer, deleteOp);
    }
    final w1.i_2 finisher = ((v1.g_2.g_3) toList).c;
    final Collection deleteOps =
        (Collection) (finisher != null ? finisher.apply(deleteOpsContainer) : deleteOpsContainer);
    int numDeleted = 0;
    final Iterator segmentDeleteResult = v1.u_2.l0(contentResolver.applyBatch(
        "com.dalrato.wfmu.provider",
        new ArrayList<>(deleteOps))).b;
    while (segmentDeleteResult.hasNext()) {
      numDeleted += ((ContentProviderResult) segmentDeleteResult.next()).count.intValue();
    }
    if (numDeleted > 0) {
      contentResolver.notifyChange(
          ProviderContract.SegmentBookmarks.CONTENT_URI,
          segmentsNotifyChangeForDeleteOperations);
    }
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
      final z1.x_2 selections = new z1.x_2<>(EpisodeSelectionSupplier2.INSTANCE);
      final long maxSize = archiveShowItemUris.length;
      if (maxSize < 0L) {
        throw new IllegalArgumentException("maxSize cannot be negative");
      }
      final v1.u_2 selectionStream;
      if (maxSize == 0L) {
        selectionStream = v1.u_2.x();
      } else {
        selectionStream = new v1.u_2<>(null, new z1.z_2<>(selections, maxSize));
      }
      // Clauses and args come from the same key array in the same order, so each clause lines up
      // with its own args.
      final String selection = CursorUtils.joinNonEmpty(
          "OR",
          (String[]) selectionStream.x0(StringArrayFactory2.INSTANCE));
      final v1.u_2 keyStream = v1.u_2.l0(archiveShowItemUris);
      final z1.a0_2 itemKeys = new z1.a0_2<>(keyStream.b, ItemKeyMapper.INSTANCE);
      final Iterator argIterator = new z1.w_2<>(itemKeys, ValueTupleCaster.INSTANCE);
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
        final Object[] resized = (Object[]) u1.a.D(argTemplate, argCount);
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
    final v1.u_2 showKeyStream = v1.u_2.l0(archiveShowItemUris);
    final Iterator deleteOpsIterator =
        new z1.a0_2<>(showKeyStream.b, EpisodeDeleteOperationFactory.INSTANCE);
    // Then, delete the entries themselves
    final v1.a toList = v1.g_2.b();
    final Object deleteOpsContainer = ((v1.g_2.g_3) toList).a.get();
    while (deleteOpsIterator.hasNext()) {
      final Object deleteOp = deleteOpsIterator.next();
      ((v1.g_2.g_3) toList).b.a(deleteOpsContainer, deleteOp);
    }
    final w1.i_2 finisher = ((v1.g_2.g_3) toList).c;
    final Collection deleteOps =
        (Collection) (finisher != null ? finisher.apply(deleteOpsContainer) : deleteOpsContainer);
    int numDeleted = 0;
    final Iterator segmentDeleteResult = v1.u_2.l0(contentResolver.applyBatch(
        "com.dalrato.wfmu.provider",
        new ArrayList<>(deleteOps))).b;
    while (segmentDeleteResult.hasNext()) {
      numDeleted += ((ContentProviderResult) segmentDeleteResult.next()).count.intValue();
    }
    if (numDeleted > 0) {
      contentResolver.notifyChange(
          segmentBookmarksUri,
          segmentsNotifyChangeForDeleteOperations);
    }
    return Pair.create(numDeleted, segments);
  }
}
